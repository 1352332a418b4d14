/*
 * Runs one gateway session on its own thread. run() may fetch dispatch data, shows notice or
 * version forms, sends the login directly, then loops in processQueue() until the session is
 * aborted, stopped or disconnected. Public methods called from other threads build XML stanzas and
 * append them to the shared queue under its lock. processQueue() takes requests from the head of
 * the queue, and when the queue is empty it polls "/cache.xml" at a changing interval. send() adds
 * the session id, retries failures and hands replies to the StanzaHandler, while the stopping,
 * aborted and failed flags govern shutdown and retries.
 */
package pica;

import java.io.ByteArrayOutputStream;
import java.util.Vector;
import utils.HttpUtil;
import utils.XmlParser;

/**
 * Each instance owns its request queue and the flags below; other threads steer the session
 * through these public fields and methods.
 */
public final class SessionThread extends Thread {

	// Reply handler

	public  StanzaHandler responseHandler;

	// Session state

	public  String sessionId;
	/**
	 * When set, send() stops retrying: other commands throw "disconnected", while login and
	 * dispatch throw errorMessage.
	 */
	public boolean failed = false;
	/**
	 * finishSession() does nothing while this is false; run() clears it at the start.
	 */
	public boolean loggedIn;
	public  Notifier listener;
	/**
	 * Holds Request objects. Producers append under its lock and processQueue() removes index 0,
	 * so requests go out in arrival order, apart from failed ones that are put back at the front.
	 */
	public  Vector queue;
	/**
	 * processQueue() clears this at its start. While it is false, an empty queue triggers a cache
	 * poll at once and the delay index returns to 0.
	 */
	public  boolean busy;
	/**
	 * Set by finishSession(). The loop then sends only commands starting with logout, exits once
	 * the queue is empty, and send() cuts its retry waits short.
	 */
	public boolean stopping = false;
	/**
	 * Ends processQueue()'s loop and suppresses the final error report in run().
	 */
	public boolean aborted = false;

	// Connection data

	public String mode = "", destination = "";
	/**
	 * Filled from a dispatch reply; run() shows a non-empty notice1 in a LoginForm before logging
	 * in.
	 */
	public String notice1 = "", notice2 = "", notice3 = "";
	/**
	 * version and url come from an id= dispatch reply; errorMessage is what run() reports at the
	 * end and what send() throws when failed is set.
	 */
	String version = "", url = "", errorMessage;

	/**
	 * The handler gets this thread so that parsed replies can act on the session.
	 */
	public SessionThread(Notifier listener) {

		this.listener = listener;
		responseHandler = new StanzaHandler(this);

	}

	/**
	 * Flags are reset first. An existing queue is kept, so requests enqueued before the thread
	 * starts are not lost.
	 */
	public final void run() {

		aborted = false;
		stopping = false;
		loggedIn = false;
		if (queue == null) queue = new Vector();

		try {
			listener.startSession();

			// With no gateway host yet, the dispatch host serves as the gateway, and the dispatch
			// reply may replace gatewayHost, tokens and notices.
			if (LoginForm.gatewayHost == null || LoginForm.gatewayHost.length() == 0) { LoginForm.gatewayHost = LoginForm.dispatchHost; requestDispatch(); }

			try {
				// After a dest= dispatch reply, only the notice form is shown and the thread ends
				// without login or queue processing.
				if (Pica.smsEnabled) {
					if (notice1 != null && notice1.length() > 0 && Pica.userCancelled == false) {
						Pica.display.setCurrent(new LoginForm(notice1));
					}
					return;
				}
				if (notice1 != null && notice1.length() > 0 && Pica.userCancelled == false) {
					Pica.display.setCurrent(new LoginForm(notice1));
					// Blocks until notify() is called on this object.
					synchronized(this) { this.wait(); }
				}
				// A version prompt appears only when dispatch set both version and url, and it
				// also waits for notify().
				if (Pica.worker.version != null && Pica.worker.version.length() > 0 && Pica.userCancelled == false) {
				    if (Pica.worker.url != null && Pica.worker.url.length() > 0) {
					    Pica.display.setCurrent(new LoginForm(Pica.worker.version, Pica.worker.url));

						synchronized(this) { this.wait(); }
					}
				}
			} catch (Exception e) {
			}

		    if (Pica.userCancelled == false) {
				Pica.display.setCurrent(Pica.progressScreen);

				// Short pause after switching screens before checking whether the animation
				// already runs.
				Thread.sleep(50);
				if (Pica.progressScreen.running != true)
					Pica.progressScreen.startAnimation();
			}

			// After an ad=1 dispatch field, two extra tab screens are added and a channel request
			// is queued; it goes out only once processQueue() starts.
			if (Pica.adsEnabled) {
				Pica.serviceList = new TrackListScreen();
				Pica.tabCanvas.screens.addElement(Pica.serviceList);
				Pica.contentBrowser = new WebBrowser();
				Pica.tabCanvas.screens.addElement(Pica.contentBrowser);
				Pica.tabsEnabled = true;
				requestChannel();
			}
			// Login is sent synchronously. A failure reaches the catch below, which shows its
			// message and ends the thread before the queue loop.
			requestLogin(true);
		} catch (Exception e) {
			listener.showMessage(e.getMessage());
			return;
		}

		// Exceptions from the loop are swallowed so that the closing report and refresh still run.
		try {
			processQueue();
		} catch (Exception e) { }

		// Unless aborted, the end of the session is reported through showError with whatever
		// errorMessage holds.
		try { if (!aborted) { listener.showError(errorMessage); } } catch (Exception e) { }
		if (stopping) {
			listener.refresh();
		}
	}

	/**
	 * Sends at most one request per pass. Queued requests come first. With an empty queue, a cache
	 * poll is built once the interval has passed or busy is false; otherwise the loop sleeps 200
	 * ms.
	 */
	private void processQueue() throws Exception {

		int delayIndex=0;
		Request request = null;

		long sendTime = System.currentTimeMillis();

		busy = false;
		while (!aborted) {

			if (stopping && queue.size() <= 0) return;

			// Appending "000" turns adInterval from seconds into milliseconds, for example "30"
			// becomes 30000. The ad fetch runs synchronously inside this loop.
			if (Pica.adServer != null && Pica.adRefresh && (System.currentTimeMillis() - Pica.lastAdTime) > Long.parseLong(Pica.adInterval + "000")) {
				Pica.lastAdTime = System.currentTimeMillis();
				requestAds(true);
				Pica.tabCanvas.repaint();
			}

			// If neither branch below replaces this placeholder, the path check below decides
			// whether anything is sent.
			request = new Request();

			try {
				if (!queue.isEmpty()) {
					request = null;
					synchronized(queue) {
						// Reading and removing the head under one lock keeps producers from
						// interleaving between the two steps.
						request = (Request)queue.firstElement();
						queue.removeElementAt(0);
					}
				} else if (!stopping) {
					// Polls when Pica.interval seconds have passed since the last send, or at once
					// while busy is false.
					if (System.currentTimeMillis() - sendTime > Pica.interval*1000 || !busy) {
						if (!Pica.manualRefresh) {
							if (Pica.refreshReset) {
								delayIndex=0;
								Pica.refreshReset = false;
							}
							// While busy, each poll moves one step further along Pica.delays, up
							// to index 7, so polling slows down. Starting from 0, three busy polls
							// use delays[1], delays[2] and delays[3]. A poll while not busy
							// restarts at 0 and sets refreshReset.
							if (busy) {
								if (delayIndex < 7)
									delayIndex++;
							}
							if (!busy) {
								delayIndex=0;
								Pica.refreshReset = true;
							}
							Pica.interval = Pica.delays[delayIndex];
						}
						request = new Request();
						request.command = "cache";
						request.path = "/cache.xml";
						request.data = null;
						sendTime = System.currentTimeMillis();
					} else {
						Thread.sleep(200);
					}
				}
				if (request.path != null) {
					// While stopping, only commands starting with logout (logout, logoutmsn) are
					// sent; other dequeued requests are dropped.
					if (!stopping || (stopping && request.command.startsWith("logout"))) {
						// RAW requests go through send() to the gateway. UPLOAD posts the stream
						// to Pica.uploadServer and AD goes to Pica.adServer, and neither reply is
						// parsed here.
						if (request.type == Request.RAW) {
							send(request.command, request.path, request.data);
						} else {
						    if (request.type == Request.UPLOAD)
						    	HttpUtil.sendData(Pica.uploadServer, request.path, request.stream);
						    else if (request.type == Request.AD)
						    	HttpUtil.httpRequest(Pica.adServer, request.path, request.data, LoginForm.proxyChoice.isSelected(0));
						}
						if (!request.command.startsWith("cache")) {
							if (!Pica.manualRefresh) {
								delayIndex=0;
								Pica.interval = Pica.delays[delayIndex];
							}
							// Setting sendTime back by interval*1000-4000 ms makes the next cache
							// poll due about four seconds later. For example, with an interval of
							// 10, sendTime lies 6000 ms in the past.
							sendTime = System.currentTimeMillis()-(Pica.interval*1000-4000);
						}
					}
					// A plain logout ends the loop once sent; logoutmsn does not.
					if (request.command.equals("logout")) break;
				}
				Thread.yield();
				Thread.sleep(50);
			} catch (Exception e) {
				String errorMsg = e.getMessage();

				// A "disconnected" failure from send(), or any failed logout, ends the loop, and
				// run() then reports errorMessage.
				if ((errorMsg != null && errorMsg.equals("disconnected")) || (request.path != null && request.command.equals("logout"))) break;

				// Requeue the failed request, behind a pending login if there is one
				if (request.path != null && !request.command.equals("cache")) {
					// Failed cache polls are not requeued, since the empty-queue branch builds a
					// fresh one.
					synchronized(queue) {
						if (queue.size() > 0) {
							Request head = (Request)(queue.firstElement());
							if (head.command.equals("login"))
		                        queue.insertElementAt(request, 1);
							else
								queue.insertElementAt(request, 0);
                        } else {
                        	queue.insertElementAt(request, 0);
                        }
                    }
				}
			}

		}

	}

    /**
     * Sent with cmd "dispatch", so send() appends no sid and parses the key=value reply itself
     * instead of as XML.
     */
    private void requestDispatch() throws Exception {
        send("dispatch", "/dispatch.xml?picaid=" + LoginForm.sessionToken + "&email=" + Pica.loginScreen.userName + "&version=" + LoginForm.clientVersion + "&type=hz", null);
	}

    /**
     * Only the auto form sends anything. It uses the token and key that dispatch may have stored,
     * and send() appends no sid to a login URL.
     */
    private void requestLogin(boolean auto) throws Exception {
        if (auto)
            send("login", "/login-sid.xml?jid=" + LoginForm.sessionToken + "&pass=" + LoginForm.sessionKey + "&version=" + LoginForm.clientVersion, null);
	}

    /**
     * Has no effect once the current worker is stopping; otherwise moves the notifier to state 2
     * and asks the listener to send its login.
     */
    public final void onGatewayReady() throws Exception {
    	if (Pica.worker.stopping) return;
		Pica.notifier.state = 2;
		listener.sendLogin();
	}

	/**
	 * Tries up to 36 times. Commands other than login, dispatch and auth get "?sid=" plus
	 * sessionId appended. Non-empty replies to non-dispatch commands are parsed as XML by the
	 * StanzaHandler, and dispatch replies are parsed here as key=value text.
	 */
	private void send(String cmd, String url, String data) throws Exception {

		String reply = null;
		XmlParser xmlparser = null;

		if (data != null) {
			// Payloads other than dispatch go out wrapped in a jabber element, so several stanzas
			// can share one request.
			if (!cmd.equals("dispatch")) data = new StringBuffer("<jabber>").append(data).append("</jabber>").toString();
		}
		if (!cmd.equals("login"))
			if (!cmd.equals("dispatch"))
				if (!cmd.equals("auth"))
					url = new StringBuffer(url).append("?sid=").append(sessionId).toString();

		for (int c = 0; c<36; c++) {
			try {
		    	reply = HttpUtil.httpRequest(LoginForm.gatewayHost, url, data, LoginForm.proxyChoice.isSelected(0));
	    		if (cmd.equals("dispatch")) {
		            // A dispatch reply that starts with none of dest=, id= or ip= is fetched once
		            // more before being interpreted.
		            if (!reply.startsWith("dest=") && !reply.startsWith("id=") && !reply.startsWith("ip="))
			            reply = HttpUtil.httpRequest(LoginForm.gatewayHost, url, data, LoginForm.proxyChoice.isSelected(0));
	    		    // For example, "dest=D&mo=M&notice=A&notice=B" gives destination D, mode M,
	    		    // notice1 A and notice2 B. A dest= reply without notice= shows an empty
	    		    // LoginForm and returns.
	    		    if (reply.startsWith("dest=")) {
	    		    	Pica.smsEnabled = true;
	    		    	destination = reply.substring(reply.indexOf("dest=")+5, reply.indexOf("&mo="));
	    		    	String notice = reply.substring(reply.indexOf("&mo=")+4, reply.indexOf("&notice=") != -1 ? reply.indexOf("&notice=") : reply.length());
	    		    	mode = notice;
	    		    	if (reply.indexOf("notice=") > 0) {
	    	    		    notice = reply.substring(reply.indexOf("notice=")+7);
		    		    	notice1 = notice.substring(0, notice.indexOf("&notice=") != -1 ? notice.indexOf("&notice=") : notice.length());
    		    		    notice = notice.substring(notice1.length());
    		    		    if (notice.indexOf("&notice") != -1) {
    		    		    	notice = notice.substring(notice.indexOf("&notice=")+8);
            	    		    notice2 = notice.substring(0, notice.indexOf("&notice=") != -1 ? notice.indexOf("&notice=") : notice.length());
            	    		    notice = notice.substring(notice2.length());
    		    		    }
    		    		    if (notice.indexOf("&notice") != -1) {
    		    		    	notice = notice.substring(notice.indexOf("&notice=")+8);
            	    		    notice3 = notice.substring(0, notice.length());
            	    		}
	    		    	} else {
	    		    		Pica.display.setCurrent(new LoginForm(""));
	    			    	return;
	    		    	}
		    		    // Returns before the gateway check; Pica.smsEnabled then makes run() stop
		    		    // after showing notice1.
		    		    return;
    		    	} else if (reply.startsWith("id=")) {
	    		        // Each &-separated field is matched by indexOf in the order tested, and
	    		        // its value is taken after a fixed key length. For example,
	    		        // "id=T&ip=H:80&ad=1" sets sessionToken T, gatewayHost H:80 and adsEnabled
	    		        // true. Notices fill in arrival order, so notice fields the reply lacks
	    		        // become null.
	    		        String params[] = HttpUtil.split(reply, '&');
	    		        if (params != null) {
	    		        	String notices[] = new String[3];
	    		        	int nidx = 0;
	    		        	for (int x=0; x<params.length; x++) {
	    		        		if (params[x].length() > 0) {
	    		        			if (params[x].indexOf("id=") != -1) {
	    		        		        LoginForm.sessionToken = params[x].substring(3);
	    		        			} else if (params[x].indexOf("password=") != -1) {
		    		        		    LoginForm.sessionKey = params[x].substring(9);
	    		        			} else if (params[x].indexOf("ip=") != -1) {
		    		        		    LoginForm.gatewayHost = params[x].substring(3);
	    		        			} else if (params[x].indexOf("zwp=") != -1) {
		    		        		    Pica.uploadServer = params[x].substring(4);
		    		        		} else if (params[x].indexOf("version=") != -1) {
		    		        		    version = params[x].substring(8);
		    		        		} else if (params[x].indexOf("url=") != -1) {
		    		        		    this.url = params[x].substring(4);
		    		        		} else if (params[x].indexOf("notice=") != -1) {
		    		        		    notices[nidx++] = params[x].substring(7);
		    		        		} else if (params[x].indexOf("ad=") != -1) {
		    		        			String ad = params[x].substring(3);
		    		        			if (ad.equals("1")) {
		    		        				Pica.adsEnabled = true;
		    		        			} else if (ad.equals("0")) {
		    		        				Pica.adsEnabled = false;
		    		        			}
		    		        		} else if (params[x].indexOf("ad_interval=") != -1) {
		    		        			Pica.adInterval = params[x].substring(12);
		    		        		}
	    		        		}
	    		        	}
    		    			notice1 = notices[0];
    		    			notice2 = notices[1];
    		    			notice3 = notices[2];
	    		        }
	    		    } else if (reply.startsWith("ip=")) {
	        		    // A bare ip= reply changes only the gateway host.
	        		    LoginForm.gatewayHost = reply.substring(3);
	    		    }

	    		    if (LoginForm.gatewayHost.equals("0.0.0.0:0")) {
	    				throw new Exception(errorMessage);
	    			}
	    		} else if (reply.length() > 0) {
			    	xmlparser = new XmlParser(reply);
					responseHandler.parseStream(xmlparser, cmd);
	    		}
	    		return;
		    } catch (Exception e) {
		    	// Only commands other than login and dispatch are retried, with about ten seconds
		    	// between tries. After the last try (c == 35) it waits ten more seconds and throws
		    	// "disconnected". While stopping, a failure ends the method quietly.
		    	if (cmd == null || (!cmd.equals("login") && !cmd.equals("dispatch"))) {
		    		if (c == 35 || failed) {
		    			if (c == 35) {
	    					for (int x=0; x<20; x++) {
	    						if (stopping) break;
	    						Thread.sleep(500);
	    					}
		    			}
	    				throw new Exception("disconnected");
	    			}
		    		if (stopping) break;
		    		// Wait about ten seconds before retrying
	    			for (int x=0; x<20; x++) {
	    				if (stopping) break;
	    				Thread.sleep(500);
	    			}
				} else {
					// Login and dispatch are not retried, so their first failure is raised at
					// once.
					if (failed) {
				        throw new Exception(errorMessage);
	    			}
					throw new Exception(Pica.messages[20]);
                }
		    }
		}
	}

	/**
	 * Every stanza builder below queues through here; the request is sent later by processQueue()
	 * on the session thread.
	 */
	private void enqueue(String cmd, String path, String data) {

		synchronized(queue) {
			queue.addElement(new Request(cmd, path, data));
		}

	}

	/**
	 * The show element is added when Pica.presenceShow is non-empty, and its text comes from the
	 * show argument. An empty status still sends a status element holding one space.
	 */
	public final void sendPresence(String status, String show) throws Exception {

		StringBuffer msg = new StringBuffer();
		msg.append("<presence type='available' to='msn.pica'>");
		if (Pica.presenceShow != null && Pica.presenceShow.length() > 0) {
			msg.append("<show>"); msg.append(HttpUtil.escapeXml(show)); msg.append("</show>");
		}
		if (status != null && status.length() > 0) {
			msg.append("<status>"); msg.append(HttpUtil.escapeXml(status)); msg.append("</status>");
		} else {
			msg.append("<status> </status>");
		}
		msg.append("</presence>");

		enqueue("modifymystate", "/raw.xml", msg.toString());
	}

	public final void setNickname(String nickname) {

		StringBuffer msg = new StringBuffer();
		msg.append("<iq type='set' to='msn.pica'>");
		msg.append("<query xmlns='vcard-temp'><NICKNAME>"); msg.append(HttpUtil.escapeXml(nickname)); msg.append("</NICKNAME></query>");
		msg.append("</iq>");

		enqueue("modifymynickname", "/raw.xml", msg.toString());

	}

	/**
	 * Recipient, style and text each pass through HttpUtil.escapeXml before insertion.
	 */
	public final void sendMessage(String recipient, String text, String style) throws Exception {

		StringBuffer msg = new StringBuffer();
		msg.append(new StringBuffer("<message to='").append(HttpUtil.escapeXml(recipient)).append("' type='").append(HttpUtil.escapeXml(style)).append("'>").toString());
		msg.append(new StringBuffer("<body>").append(HttpUtil.escapeXml(text)).append("</body>").toString());
		msg.append("</message>");

		enqueue("sendmessage", "/raw.xml", msg.toString());

	}

	public final void addContact(String username) throws Exception {

		StringBuffer msg = new StringBuffer();
		msg.append(new StringBuffer("<iq type='set' to='msn.pica'><query xmlns='jabber:iq:roster'>").append("<item jid='").append(HttpUtil.escapeXml(username)).append("'").toString());
		msg.append("/>");
		msg.append("</query></iq>");
		enqueue("addContact", "/raw.xml", msg.toString());

	}

	public final void modifyRosterItem(String recipient, String subscription) throws Exception {

		StringBuffer msg = new StringBuffer();
		msg.append("<iq type='set' to='msn.pica'><query xmlns='jabber:iq:roster'>");
		msg.append(new StringBuffer("<item jid='").append(HttpUtil.escapeXml(recipient)).append("' subscription='").append(HttpUtil.escapeXml(subscription)).append("'/>").toString());
		msg.append("</query>");
		msg.append("</iq>");
		enqueue("modifyMystate", "/raw.xml", msg.toString());

	}

	public final void verifyContact(String subscription, String id) throws Exception {

		StringBuffer msg = new StringBuffer();
		msg.append(new StringBuffer("<iq type='set' to='msn.pica'><query xmlns='jabber:iq:msnauth'>").append("<item jid='").append(HttpUtil.escapeXml(id)).append("' subscription='").append(HttpUtil.escapeXml(subscription)).append("'/>").append("</query>").append("</iq>").toString());
		enqueue("verifyContact", "/raw.xml", msg.toString());

	}

	public final void sendPresenceType(String type) throws Exception {

		StringBuffer msg = new StringBuffer();
		// Queues two stanzas in one payload, a roster get followed by a presence of the given
		// type, and send() wraps both in one jabber element.
		msg.append(new StringBuffer("<iq type='get'><query xmlns='jabber:iq:roster'/></iq>").append("<presence type='").append(HttpUtil.escapeXml(type)).append("'/>").toString());
		enqueue("mypresence", "/raw.xml", msg.toString());

	}

	/**
	 * Email, password and options are escaped; the client version is inserted as it is.
	 */
	public final void sendMsnLogin(String strEmail,String strPassword, String options) {

		StringBuffer msg = new StringBuffer();
		msg.append(new StringBuffer("<iq type='set' to='msn.pica'><query xmlns='jabber:iq:register'>")
		             .append("<username>").append(HttpUtil.escapeXml(strEmail)).append("</username>")
		             .append("<password>").append(HttpUtil.escapeXml(strPassword)).append("</password>")
		             .append("<xroster>").append(HttpUtil.escapeXml(options)).append("</xroster>")
		             .append("<uastring>WVGateway-MMIMGatewaySE.K700c_0100-0.800.360.cn</uastring>")
		             .append("<version>").append(LoginForm.clientVersion).append("</version>")
		             .append("</query>").append("</iq>").toString());
		enqueue("loginmsn", "/raw.xml", msg.toString());

	}

	/**
	 * Without closeConnection no logout is queued, and the loop ends once the queue drains. With
	 * it, the logout is queued before stopping is set, so processQueue() still sends it and then
	 * breaks.
	 */
	public final void finishSession(boolean closeConnection) throws Exception {

		if (!loggedIn)
			return;

		if (closeConnection) sendLogout();
		loggedIn = false;

	    stopping = true;
	}

	public final void logoutMsn() throws Exception {

		String msg = "<iq type='set' to='msn.pica'><query xmlns='jabber:iq:register'><remove/></query></iq>";
		enqueue("logoutmsn", "/raw.xml", msg);
		// When Pica.presence is 16, the session is also finished with a logout. The logoutmsn
		// request is queued first and still goes out, since its command starts with logout.
		if (Pica.presence == 16) finishSession(true);
		Pica.logoutSent = true;

	}

	private void sendLogout() throws Exception {
		enqueue("logout", "/logout-sid.xml", null);
	}

	public final void sendSubscribeOk(String type) throws Exception {

		StringBuffer msg = new StringBuffer();
		msg.append(new StringBuffer("<presence type='").append(HttpUtil.escapeXml(type)).append("' to='msn.pica'/>").toString());
		enqueue("subscribeok", "/raw.xml", msg.toString());

	}

	/**
	 * Bypasses enqueue() but takes the same queue lock.
	 */
	public final void sendFile(String path, ByteArrayOutputStream data) {

		synchronized(queue) {
			queue.addElement(new Request(path, data));
		}

	}

	public final void sendAdvisit(String xml) {

		synchronized(queue) {
			queue.addElement(new Request(xml, "/advisit"));
		}

	}

	/**
	 * Queued rather than sent, so during run() it goes out only after login, once processQueue()
	 * starts.
	 */
	public final void requestChannel() throws Exception {

		StringBuffer msg = new StringBuffer();
		msg.append("<iq type='get' to='pica'><query xmlns='jabber:iq:picazone'><lang>cn</lang>");
		msg.append("</query></iq>");
		enqueue("getChannel", "/raw.xml", msg.toString());

	}

	/**
	 * Runs synchronously on the caller's thread and bypasses the queue. The footer form asks only
	 * for the roster footer ad. The full form adds a login ad and, when no chats are queued, five
	 * chat header ads. Errors are ignored.
	 */
	public static void requestAds(boolean footer) {

		StringBuffer msg = new StringBuffer();
		msg.append("<adreq from='");
		msg.append(HttpUtil.escapeXml(Pica.loginScreen.userName));
		msg.append("' source='msn' screen='");
		// For example, a width of 176 and a height of 208 give screen='176*208'.
		msg.append(new StringBuffer().append(Pica.screenWidth).append("*").append(Pica.screenHeight).append("' ").toString());
		msg.append("media='png'>");

		if (!footer) {
			if (Pica.chatQueue.size() <= 0) {
				msg.append("<item type='chat-header-ad' id='");
				msg.append(Pica.chatHeaderAdId);
				msg.append("' count='5'/>");
			}
			msg.append("<item type='login-prog-ad' id='");
			msg.append(Pica.loginAdId);
			msg.append("' count='1'/>");
			msg.append("<item type='roster-footer-ad' id='");
			msg.append(Pica.rosterFooterAdId);
			msg.append("' count='1'/>");
		} else {
			msg.append("<item type='roster-footer-ad' id='");
			msg.append(Pica.rosterFooterAdId);
			msg.append("' count='1'/>");
		}

		msg.append("</adreq>");
		try {
			String reply = HttpUtil.httpRequest(Pica.adServer, "/advjava", msg.toString(), LoginForm.proxyChoice.isSelected(0));
			if (reply != null && reply.length() > 0) {
                // The text after the XML declaration goes to the current worker's handler with an
                // empty command.
                String data = reply.substring(reply.indexOf("?>")+2);
                try {
            		Pica.worker.responseHandler.parseStream(new XmlParser(data), "");
                } catch (Exception e) {
                }
			} else {
				// An empty reply only requests a garbage collection.
				System.gc();
			}
		} catch (Exception e) {
		}

	}

}
