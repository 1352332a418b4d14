/*
 * Runs the client's network session on its own thread. run() optionally sends a dispatch request
 * to learn the gateway host and notices, may show a notice and wait, logs in, then hands control
 * to pollQueue until the session ends. The public send methods build XML payloads and append them
 * to the shared queue through enqueue. pollQueue removes items in order and passes each to
 * request, which adds the sid, retries failures and gives XML replies to the StanzaHandler.
 * Tokens, the gateway host and flags pass between the dispatch reply and later requests through
 * static fields of LoginForm and Pica.
 */
package pica;

import java.util.Vector;
import utils.XmlParser;

public final class ConnectionThread extends Thread {

  /**
   * Set by disconnect. After that, pollQueue runs until the queue is empty and sends only commands
   * starting with "logout". It also shortens the retry waits in request.
   */
  public boolean stopRequested;

  /**
   * Ends pollQueue on its next pass and, if set when pollQueue returns, skips
   * handleConnectionLost. run resets it.
   */
  public boolean aborted;

  /**
   * disconnect does nothing unless this is true. run clears it on start.
   */
  public boolean connected;

  public ConnectionManager listener;

  /**
   * FIFO of pending MessageItems, shared between the callers of enqueue and this thread. Both
   * sides lock on the vector itself.
   */
  public Vector queue;

  /**
   * Added as "?sid=" to every request except login, dispatch and auth.
   */
  public String sessionId;

  public String errorText;

  public StanzaHandler xmlHandler;

  /**
   * Up to three notices parsed from the dispatch reply. A non-empty firstNotice makes run show a
   * LoginForm.
   */
  public String firstNotice;

  public String secondNotice;

  public String thirdNotice;

  /**
   * Both this and destHost come from a "dest=" dispatch reply.
   */
  public String mode;

  public String destHost;

  /**
   * When true, a failed request throws at once instead of retrying, and login or dispatch failures
   * carry errorText.
   */
  public boolean failFast;

  /**
   * pollQueue clears this. While it is false, every idle pass polls the cache at once.
   */
  public boolean pollPending;

  public ConnectionThread(ConnectionManager lsnr) {
    stopRequested = false;
    aborted = false;
    firstNotice = "";
    secondNotice = "";
    thirdNotice = "";
    mode = "";
    destHost = "";
    failFast = false;
    listener = lsnr;
    // Replies parsed in request are handed to this handler, tagged with their request type.
    xmlHandler = new StanzaHandler(Pica.worker);
  }

  /**
   * Ends when aborted, when a stop is requested and the queue is empty, after a "logout" item, or
   * when request throws "dis".
   */
  private void pollQueue() throws Exception {
    String errorMessage = null;
    long lastRequestTime = System.currentTimeMillis();
    pollPending = false;
    while (true) {
      // && binds tighter than ||, so aborted alone ends the loop, while a stop ends it only once
      // the queue is empty.
      if (aborted || stopRequested && queue.size() <= 0) {
        break;
      }
      // An item whose path stays null sends nothing in this pass.
      MessageItem messageItem = new MessageItem();
      try {
        if (!queue.isEmpty()) {
          // Only this thread removes items, so the queue stays non-empty between the check and the
          // removal. The lock guards against enqueue running at the same time.
          messageItem = null;
          synchronized (queue) {
            messageItem = (MessageItem) queue.firstElement();
            queue.removeElementAt(0);
          }
        } else if (!stopRequested) {
          // While the queue is idle, a cache poll is made once Pica.interval seconds have passed or
          // when no poll is pending. Otherwise the loop sleeps 200 ms.
          if (System.currentTimeMillis() - lastRequestTime <= Pica.interval * 1000
          	  && pollPending) {
            Thread.sleep(200L);
          } else {
            (messageItem = new MessageItem()).command = "cache";
            messageItem.path = "/cache.xml";
            messageItem.data = null;
            lastRequestTime = System.currentTimeMillis();
          }
        }

        if (messageItem.path != null) {
          // After a stop, queued items other than logout commands are removed but not sent.
          if (!stopRequested || stopRequested && messageItem.command.startsWith("logout")) {
            request(messageItem.command, messageItem.path, messageItem.data);
            // Moves the cache timer so the next poll, while pollPending is set, comes 4 s later.
            // With Pica.interval 10, the time is set to now - 6000.
            if (!messageItem.command.startsWith("cache")) {
              lastRequestTime = System.currentTimeMillis()
              	- (Pica.interval * 1000 - 4000);
            }
          }

          // Only the exact "logout" command ends the loop. "logoutmsn" is sent and the loop
          // continues.
          if (messageItem.command.equals("logout")) {
            break;
          }
        }

        // Short pause between passes so the loop does not spin.
        Thread.yield();
        Thread.sleep(50L);
      } catch (Exception e1) {
        // "dis" means request gave up on retries. A logout that fails also ends the session.
        if (((errorMessage = e1.getMessage()) != null && errorMessage.equals("dis")) || (messageItem.path != null && messageItem.command.equals("logout"))) {
          break;
        }

        // A failed non-cache item is put back at the front when the queue is empty, or second
        // behind a leading login item. In any other case it is not put back.
        if (messageItem.path != null && !messageItem.command.equals("cache")) {
          synchronized (queue) {
            if (queue.size() > 0) {
              if (((MessageItem) queue.firstElement()).command.equals("login")) {
                queue.insertElementAt(messageItem, 1);
              }
            } else {
              queue.insertElementAt(messageItem, 0);
            }
          }
        }
      }
    }
  }

  /**
   * Steps run in order: screens, optional dispatch, notice, login, polling, then lost-connection
   * handling. Any failure before polling shows its message and ends run.
   */
  public final void run() {
    aborted = false;
    stopRequested = false;
    connected = false;
    // A queue that already exists is kept, along with any items waiting in it.
    if (queue == null) {
      queue = new Vector();
    }

    try {
      listener.initScreens();
      // Dispatch runs only when LoginForm.gatewayHost is empty. It is seeded with dispatchHost, and
      // the dispatch reply replaces it with the ip= value.
      if (LoginForm.gatewayHost == null || LoginForm.gatewayHost.length() == 0) {
        LoginForm.gatewayHost = LoginForm.dispatchHost;
        // May set Pica.smsEnabled, the notices, LoginForm.sessionToken, sessionKey and
        // gatewayHost.
        sendDispatch();
      }

      try {
        // Pica.smsEnabled is set by a dest= dispatch reply. The thread then only shows the notice and
        // ends without logging in.
        if (Pica.smsEnabled) {
          if (firstNotice != null && firstNotice.length() > 0 && !Pica.userCancelled) {
            Pica.display.setCurrent(new LoginForm(firstNotice));
          }
          return;
        }
        if (firstNotice != null && firstNotice.length() > 0 && !Pica.userCancelled) {
          Pica.display.setCurrent(new LoginForm(firstNotice));
          synchronized (this) {
            // Blocks until notify is called on this thread object. Login proceeds only after that.
            wait();
          }
        }
      } catch (Exception _ex) {
      }

      if (!Pica.userCancelled) {
        Pica.display.setCurrent(Pica.progressScreen);
      }
      // A login failure goes to the catch below, which shows the message and skips pollQueue.
      loginIfNeeded(true);
    } catch (Exception e1) {
      listener.showMessage(e1.getMessage());
      return;
    }

    try {
      // Exceptions are swallowed here so the lost-connection step still runs.
      pollQueue();
    } catch (Exception _ex) {
    }

    try {
      if (!aborted) {
        listener.handleConnectionLost(errorText);
      }
    } catch (Exception _ex) {
    }

    // After a requested stop, the listener is refreshed once more.
    if (stopRequested) {
      listener.refresh();
    }
  }

  /**
   * 发送分发请求
   */
  private void sendDispatch() throws Exception {
    // Sent with a null body and no sid. Dispatch failures are not retried.
    request("dispatch", new StringBuffer("/dispatch.xml?picaid=").append(LoginForm.sessionToken).append("&email=").append(Pica.loginScreen.userName).append("&version=").append(LoginForm.clientVersion).append("&type=h").toString(), null);
  }

  /**
   * 需要时登录
   */
  private void loginIfNeeded(boolean shouldLogin) throws Exception {
    if (shouldLogin) {
      // Carries sessionKey, which a dispatch reply containing "&password=" may have replaced.
      request("login", new StringBuffer("/login-sid.xml?jid=").append(LoginForm.sessionToken).append("&pass=").append(LoginForm.sessionKey).append("&version=").append(LoginForm.clientVersion).toString(), null);
    }
  }

  public final void requestGatewayLogin() throws Exception {
    // Does nothing while the worker is stopping. Otherwise notifier.state is set to 2 before the
    // listener sends.
    if (Pica.worker.stopping) {
      return;
    }
    Pica.notifier.state = 2;
    listener.sendGatewayLogin();
  }

  /**
   * 发送HTTP请求
   *
   * @param requestType String 请求类型
   * @param endpoint String 服务器端点
   * @param body String 请求体
   */
  private void request(String requestType, String endpoint, String body) throws Exception {
    Object response = null; // 响应内容
    // For example, "<x/>" becomes "<jabber><x/></jabber>". Dispatch bodies are sent as given.
    if (body != null && !requestType.equals("dispatch")) { // 非分发请求时封装XML
      body = new StringBuffer().append(new StringBuffer("<jabber>")).append(body).append("</jabber>").toString();
    }

    if (!requestType.equals("login") && !requestType.equals("dispatch") && !requestType.equals("auth")) { // 非登录/分发/认证请求时添加会话ID
      // "/raw.xml" becomes "/raw.xml?sid=" plus sessionId.
      endpoint = new StringBuffer().append(new StringBuffer(endpoint)).append("?sid=").append(sessionId).toString();
    }

    int retryCount = 0; // 重试计数器
    // At most 36 attempts. Only the catch block continues the loop, and every successful path
    // returns.
    while (retryCount < 36) {
      try {
      	response = NetUtil.httpRequest(endpoint, body, LoginForm.proxyChoice.isSelected(0));
      	if (requestType.equals("dispatch")) {
	        // A reply that starts with none of the three known keys is fetched once more. The
	        // second reply is used without that check.
	        if (!((String)response).startsWith("dest=") && !((String)response).startsWith("id=") && !((String)response).startsWith("ip=")) {
	          response = NetUtil.httpRequest(endpoint, body, LoginForm.proxyChoice.isSelected(0));
	        }

	        if (((String)response).indexOf("dest=") != -1) {
	          Pica.smsEnabled = true;
	          // Reply form: dest=H&mo=M[&notice=...], with up to three notices. For
	          // "dest=a&mo=b&notice=x&notice=y", destHost is "a", mode is "b", firstNotice is "x"
	          // and secondNotice is "y".
	          destHost = ((String)response).substring(((String)response).indexOf("dest=") + 5, ((String)response).indexOf("&mo="));
	          mode = ((String)response).substring(((String)response).indexOf("&mo=") + 4, ((String)response).indexOf("&notice=") != -1 ? ((String)response).indexOf("&notice=") : ((String)response).length());
	          // With no notice in the reply, the subscribe notice is shown and dispatch ends
	          // there.
	          if (((String)response).indexOf("notice=") <= 0) {
	            Pica.showSubscribeNotice();
	            return;
	          }
	          Object _response = ((String)response).substring(((String)response).indexOf("notice=") + 7);
	          firstNotice = ((String)_response).substring(0, ((String)_response).indexOf("&notice=") != -1 ? ((String)_response).indexOf("&notice=") : ((String)_response).length());
	          // Drops firstNotice, so what remains starts at the next "&notice=", if there is one.
	          _response = ((String)_response).substring(firstNotice.length());
	          if (((String)_response).indexOf("&notice") != -1) {
	            _response = ((String)_response).substring(((String)_response).indexOf("&notice=") + 8);
	            secondNotice = ((String)_response).substring(0, ((String)_response).indexOf("&notice=") != -1 ? ((String)_response).indexOf("&notice=") : ((String)_response).length());
	            _response = ((String)_response).substring(secondNotice.length());
	          }
	          if (((String)_response).indexOf("&notice") != -1) {
	            _response = ((String)_response).substring(((String)_response).indexOf("&notice=") + 8);
	            // The third notice takes everything left in the reply.
	            thirdNotice = ((String)_response).substring(0, ((String)_response).length());
	          }
	          return;
	        }
	
	        // For "id=7&password=k&ip=h:80", sessionToken is "7" (up to the first '&'), sessionKey
	        // is "k" and gatewayHost is "h:80".
	        LoginForm.sessionToken = ((String)response).substring(((String)response).indexOf("id=") + 3, ((String)response).indexOf('&'));
	        if (((String)response).indexOf("&password") != -1) {
	          LoginForm.sessionKey = ((String)response).substring(((String)response).indexOf("&password=") + 10, ((String)response).indexOf("&ip="));
	        }
	        Object _response = ((String)response).substring(((String)response).indexOf("ip=") + 3);
	        // The ip value ends at &version, else &notice, else the end of the reply, and is
	        // trimmed.
	        LoginForm.gatewayHost = ((String)_response).substring(0, ((String)_response).indexOf("&version") != -1 ? ((String)_response).indexOf("&version") : ((String)_response).indexOf("&notice") != -1 ? ((String)_response).indexOf("&notice") : ((String)_response).length()).trim();
	        // Each marker found sets upgradeOffered and moves the remainder past it, so the notice
	        // search starts later.
	        if (((String)_response).indexOf("version=") != -1) {
	          Pica.upgradeOffered = true;
	          _response = ((String)_response).substring(((String)_response).indexOf("version=") + 8);
	        }
	        if (((String)_response).indexOf("&url=") != -1) {
	          Pica.upgradeOffered = true;
	          _response = ((String)_response).substring(((String)_response).indexOf("&url=") + 5);
	        }
	        if (((String)_response).indexOf("&notice") != -1) {
	          _response = ((String)_response).substring(((String)_response).indexOf("&notice=") + 8);
	          firstNotice = ((String)_response).substring(0, ((String)_response).indexOf("&notice=") != -1 ? ((String)_response).indexOf("&notice=") : ((String)_response).length());
	          _response = ((String)_response).substring(firstNotice.length());
	        }
	        if (((String)_response).indexOf("&notice") != -1) {
	          _response = ((String)_response).substring(((String)_response).indexOf("&notice=") + 8);
	          secondNotice = ((String)_response).substring(0, ((String)_response).indexOf("&notice=") != -1 ? ((String)_response).indexOf("&notice=") : ((String)_response).length());
	          _response = ((String)_response).substring(secondNotice.length());
	        }
	        if (((String)_response).indexOf("&notice") != -1) {
	          _response = ((String)_response).substring(((String)_response).indexOf("&notice=") + 8);
	          thirdNotice = ((String)_response).substring(0, ((String)_response).length());
	        }
	        if (LoginForm.gatewayHost.equals("0.0.0.0:0")) {
	          // The catch below receives this. Without failFast, the caller gets the fixed message
	          // instead of errorText.
	          throw new Exception(errorText);
	        }
	      } else if (((String)response).length() > 0) {
	        XmlParser xmlParser = new XmlParser((String) response);
	        xmlHandler.parseStream(xmlParser, requestType);
	        return;
	      }
      } catch (Exception e1) {
      	// Login and dispatch are never retried.
      	if (requestType != null && (requestType.equals("login") || requestType.equals("dispatch"))) {
          if (failFast) {
            throw new Exception(errorText);
          }
          throw new Exception("\u7f51\u7edc\u8fde\u63a5\u4e2d\u65ad,\u8bf7\u7a0d\u540e\u518d\u8bd5");
        }
        // Other types wait about 10 s (20 × 500 ms, cut short by a stop) and try again. A stop
        // requested before the wait returns quietly and drops the request.
        if (retryCount != 35 && !failFast) {
          if (stopRequested) {
            return;
          }
          for (int i = 0; i < 20 && !stopRequested; i++) {
            Thread.sleep(500L);
          }
          retryCount++;
          continue;
        }
        // When the 36th attempt fails (retryCount 35), one last wait comes before giving up. With
        // failFast, "dis" is thrown at once.
        if (retryCount == 35) {
          for (int i = 0; i < 20 && !stopRequested; i++) {
          	Thread.sleep(500L);
          }
        }
        // pollQueue reads "dis" as a lost connection and stops.
        throw new Exception("dis");
      }
      return;
    }
  }

  /**
   * Appends at the tail under the queue lock, so pollQueue sends items in the order they were
   * enqueued.
   */
  private void enqueue(String type, String subtype, String data) {
    synchronized (queue) {
      MessageItem msgItem = new MessageItem(type, subtype, data);
      queue.addElement(msgItem);
    }
  }

  /**
   * The show element is added when Pica.presenceShow is non-empty, but its text comes from the
   * show argument. An empty status is sent as a single space.
   */
  public final void sendPresence(String status, String show) throws Exception {
    StringBuffer xml;
    (xml = new StringBuffer()).append("<presence type='available' to='msn.pica'>");

    if (Pica.presenceShow != null && Pica.presenceShow.length() > 0) {
      xml.append("<show>");
      xml.append(show);
      xml.append("</show>");
    }

    if (status != null && status.length() > 0) {
      xml.append("<status>");
      xml.append(NetUtil.escapeXml(status));
      xml.append("</status>");
    } else {
      xml.append("<status> </status>");
    }

    xml.append("</presence>");
    enqueue("modifymystate", "/raw.xml", xml.toString());
  }

  /**
   * The nickname is escaped before it is placed in the vCard query.
   */
  public final void setNickname(String nickname) {
    StringBuffer xml;
    (xml = new StringBuffer()).append("<iq type='set' to='msn.pica'><query xmlns='vcard-temp'><NICKNAME>").append(NetUtil.escapeXml(nickname)).append("</NICKNAME></query></iq>");
    enqueue("modifymynickname", "/raw.xml", xml.toString());
  }

  /**
   * The recipient and message text go through NetUtil.escapeXml.
   */
  public final void sendChatMessage(String recipient, String message, String chatType) throws Exception {
    StringBuffer xml;
    (xml = new StringBuffer()).append(new StringBuffer("<message to='").append(NetUtil.escapeXml(recipient)).append("' type='").append(chatType).append("'>").toString());
    xml.append(new StringBuffer("<body>").append(NetUtil.escapeXml(message)).append("</body>").toString());
    xml.append("</message>");
    enqueue("sendmessage", "/raw.xml", xml.toString());
  }

  /**
   * Adds a roster item that carries only the jid.
   */
  public final void addContact(String contactName) throws Exception {
    StringBuffer xml;
    (xml = new StringBuffer()).append(new StringBuffer("<iq type='set' to='msn.pica'><query xmlns='jabber:iq:roster'><item jid='").append(NetUtil.escapeXml(contactName)).append("'").toString());
    xml.append("/>");
    xml.append("</query></iq>");
    enqueue("addContact", "/raw.xml", xml.toString());
  }

  /**
   * Queued under the command "modifyMystate" with a roster item that carries the subscription
   * value.
   */
  public final void setContactSubscription(String contactName, String subscription) throws Exception {
    StringBuffer xml;
    (xml = new StringBuffer()).append("<iq type='set' to='msn.pica'><query xmlns='jabber:iq:roster'>");
    xml.append(new StringBuffer("<item jid='").append(NetUtil.escapeXml(contactName)).append("' subscription='").append(subscription).append("'/>").toString());
    xml.append("</query>");
    xml.append("</iq>");
    enqueue("modifyMystate", "/raw.xml", xml.toString());
  }

  /**
   * Queued as a msnauth item whose jid and subscription are inserted as given.
   */
  public final void verifyContact(String subscription, String contactId) throws Exception {
    StringBuffer xml;
    (xml = new StringBuffer()).append(new StringBuffer("<iq type='set' to='msn.pica'>").append("<query xmlns='jabber:iq:msnauth'><item jid='").append(contactId).append("' subscription='").append(subscription).append("'/>").append("</query>").append("</iq>").toString());

    enqueue("verifyContact", "/raw.xml", xml.toString());
  }

  /**
   * One body carries both a roster get and a presence stanza.
   */
  public final void sendPresenceStatus(String presenceStatus) throws Exception {
    StringBuffer xml;
    (xml = new StringBuffer()).append(new StringBuffer("<iq type='get'><query xmlns='jabber:iq:roster'/></iq>").append("<presence type='").append(presenceStatus).append("'/>").toString());
    enqueue("mypresence", "/raw.xml", xml.toString());
  }

  /**
   * The email, password and roster limit are escaped. A fixed uastring and LoginForm.clientVersion
   * are sent with them.
   */
  public final void sendMsnLogin(String email, String password, String rosterLimit) {
    StringBuffer xml;
    (xml = new StringBuffer()).append(new StringBuffer("<iq type='set' to='msn.pica'><query xmlns='jabber:iq:register'><username>").append(NetUtil.escapeXml(email)).append("</username>").append("<password>").append(NetUtil.escapeXml(password)).append("</password>").append("<xroster>").append(NetUtil.escapeXml(rosterLimit)).append("</xroster>").append("<uastring>WVGateway-MMIMGatewaySE.K700c_0100-0.800.360.cn</uastring>").append("<version>").append(LoginForm.clientVersion).append("</version>").append("</query>").append("</iq>").toString());

    enqueue("loginmsn", "/raw.xml", xml.toString());
  }

  /**
   * Queues the logout before setting stopRequested. pollQueue still sends commands starting with
   * "logout", then stops on it.
   */
  public final void disconnect(boolean logoutFirst) throws Exception {
    if (!connected) {
      return;
    }
    if (logoutFirst) {
      sendLogout();
    }
    connected = false;
    stopRequested = true;
  }

  /**
   * Pica.logoutSent is set whether or not a disconnect follows.
   */
  public final void logout() throws Exception {
    enqueue("logoutmsn", "/raw.xml",
    	new StringBuffer("<iq type='set' to='msn.pica'>").append("<query xmlns='jabber:iq:register'><remove/></query></iq>").toString());
    // A full disconnect follows only when Pica.presence is 16.
    if (Pica.presence == 16) {
      disconnect(true);
    }
    Pica.logoutSent = true;
  }

  private void sendLogout() throws Exception {
    // Sent with a null body. Its "logout" command ends pollQueue once it has been sent.
    enqueue("logout", "/logout-sid.xml", null);
  }

  /**
   * The action becomes the presence type attribute, inserted as given.
   */
  public final void acceptSubscription(String subscriptionAction) throws Exception {
    StringBuffer xml;
    (xml = new StringBuffer()).append(new StringBuffer("<presence type='").append(subscriptionAction).append("' to='msn.pica'/>").toString());
    enqueue("subscribeok", "/raw.xml", xml.toString());
  }

}
