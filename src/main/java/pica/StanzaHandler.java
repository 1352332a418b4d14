/*
 * Turns a parsed server reply into session and UI state. parseStream walks the top-level elements:
 * a jabber batch goes to parseStreamChildren, which sends message, presence and iq stanzas to
 * their handlers, and an ads reply goes to parseAds. Each handler reads the current element's
 * attributes first and then consumes its children with nextToken, readText and skipElement, so it
 * must leave the parser past its own element for the outer loops to stay in step. State is shared
 * through SessionThread fields (loggedIn, sessionId, errorMessage, failed, busy) and static Pica
 * fields. A jerror element, or an iq error with code 401 or 502, sets session.failed and throws an
 * Exception carrying the error text, which ends the whole parse.
 */
package pica;

import javax.microedition.lcdui.AlertType;

import utils.XmlParser;

public final class StanzaHandler implements Runnable // parses the incoming jabber stanzas of a session
{
    /**
     * The connection whose fields this handler updates; its listener receives contacts, channel
     * entries and messages.
     */
    public SessionThread session;
    /**
     * Set at the start of each jabber batch by parseStreamChildren and read by the jerror and iq
     * error paths.
     */
    public boolean loggingIn;

    public void run() {
    }

    public StanzaHandler(SessionThread connection) {
        session = connection;
    }

    // Collects the text content up to the closing tag of the current element.
    private static String readText(XmlParser parser)
            throws Exception
    {
        // The start element's name is saved, then tokens are read until tagName equals it again;
        // textContent is appended from each token 4 read before that, and the token that ends the
        // loop is not checked for text.
        String tag = parser.tagName;
        StringBuffer buffer = new StringBuffer("");
        int token = parser.nextToken();
        while (!tag.equals(parser.tagName)) {
            if (token == 4) {
                buffer.append(parser.textContent);
            }
            token = parser.nextToken();
        }
        return buffer.toString();
    }

    // Skips the current element including all nested elements.
    private void skipElement(XmlParser parser)
            throws Exception
    {
        int token;
        // Recursing on each token 2 lets a nested element consume its own token 3, so this loop
        // stops only at the token 3 that matches the element being skipped.
        while ((token = parser.nextToken()) != 3)
            if (token == 2) skipElement(parser);
    }

    public final void parseStream(XmlParser parser, String requestType) throws Exception
    {
        // A cache request marks the session busy until the first message, presence or iq of the
        // batch clears it.
        if (requestType.equals("cache")) this.session.busy = true;
        while (parser.nextToken() == 2) {
            String tag = parser.tagName;
            // A null tagName ends the whole parse without an error.
            if (tag == null) return;
            if (tag.equals("jabber")) {
                parseStreamChildren(parser, requestType);
                // After a jabber batch, a pending contactSignedIn plays five alert sounds in turn
                // and then clears the flag; the catch clears it too, so a failing sound is not
                // retried on every later batch.
                if (Pica.contactSignedIn) {
                    try {
                        AlertType.ALARM.playSound(Pica.display);
                        AlertType.WARNING.playSound(Pica.display);
                        AlertType.INFO.playSound(Pica.display);
                        AlertType.WARNING.playSound(Pica.display);
                        AlertType.INFO.playSound(Pica.display);
                        Pica.contactSignedIn = false;
                    } catch (Exception e) {
                        Pica.contactSignedIn = false;
                    }
                }
            } else if (tag.equals("ads")) {
                parseAds(parser);
            }
        }
    }

    // The ad server's reply to SessionThread.requestAds: <ads> holds one <ad/> per ad, whose
    // attributes are the ad's id and what AdLoader takes. Images load on a thread of their own;
    // chat-header ads (text only) join Pica.chatQueue.
    private void parseAds(XmlParser parser) throws Exception
    {
        // Only ad children are read; anything else in the ads element is skipped whole.
        while (parser.nextToken() == 2) {
            if (parser.tagName.equals("ad")) {
                String type = parser.getAttribute("type");
                String id = parser.getAttribute("id");
                String heading = parser.getAttribute("heading");
                String linkType = parser.getAttribute("linkType");
                String caption = parser.getAttribute("caption");
                String footnote = parser.getAttribute("footnote");
                String url = parser.getAttribute("url");
                String linkValue = parser.getAttribute("linkValue");
                String linkExtra = parser.getAttribute("linkExtra");
                String linkTarget = parser.getAttribute("linkTarget");
                // Chat-header ads start no loader thread. linkExtra and linkTarget are joined into
                // one string, e.g. linkExtra 12 and linkTarget 3 give dbid='12' sale='3'.
                if (type.equals("chat-header-ad")) {
                    Pica.chatHeaderAdId = id;
                    Pica.chatQueue.addElement(new Updater(heading, linkType, caption, "dbid='" + linkExtra + "' sale='" + linkTarget + "'"));
                } else {
                    // Any type other than chat-header-ad and login-prog-ad stores its id as
                    // rosterFooterAdId, and AdLoader then gets false for both flags unless the
                    // type is roster-footer-ad.
                    if (type.equals("login-prog-ad")) Pica.loginAdId = id;
                    else Pica.rosterFooterAdId = id;
                    new Thread(new AdLoader(type, heading, linkType, caption, footnote, url, linkValue, linkExtra, linkTarget, type.equals("login-prog-ad"), type.equals("roster-footer-ad"))).start();
                }
                // Runs after every attribute has been read, so the ad element and anything inside
                // it are consumed before the loop's next nextToken.
                skipElement(parser);
            }
            else skipElement(parser);
        }
    }

    private void parseStreamChildren(XmlParser parser, String requestType)
            throws Exception
    {
        // This is true when the batch starts with the session not yet logged in. Only then do the
        // error paths below reset loggedIn to false.
        this.loggingIn = (!this.session.loggedIn);
        while (parser.nextToken() == 2) {
            String tag = parser.tagName;
            if (tag == null) break;
            if (tag.equals("sid")) {
                // Only the first sid after login sets loggedIn and records sessionId; later sid
                // elements are skipped, so sessionId stays fixed while logged in.
                if (!this.session.loggedIn) {
                    this.session.loggedIn = true;
                    this.session.sessionId = readText(parser);
                } else {
                    skipElement(parser);
                }
            } else if (tag.equals("jerror")) {
                if (this.loggingIn) this.session.loggedIn = false;
                // The exception below unwinds through parseStream, so no later stanza in this
                // batch is processed.
                this.session.errorMessage = readText(parser);
                this.session.failed = true;
                throw new Exception(this.session.errorMessage);
            }else if (tag.equals("message")) {
                // The first message, presence or iq of a cache batch clears busy; a batch with
                // none of them leaves busy set.
                if (requestType.equals("cache")) this.session.busy = false;
                handleMessage(parser);
            }else if(tag.equals("presence")) {
                if (requestType.equals("cache")) this.session.busy = false;
                handlePresence(parser);
            }else if (tag.equals("iq")) {
                if (requestType.equals("cache")) this.session.busy = false;
                handleIq(parser);
            }else
                skipElement(parser);
        }
    }

    private void handleIq(XmlParser parser)
            throws Exception
    {
        String type = parser.getAttribute("type");
        String id = parser.getAttribute("id");
        String from = parser.getAttribute("from");
        String to = parser.getAttribute("to");
        if (type.equals("error"))
        {
            // Each error child is handled in turn; other children are skipped.
            while (parser.nextToken() == 2)
            {
                if (parser.tagName.equals("error")){
                    if (this.loggingIn) this.session.loggedIn = false;
                    String code = parser.getAttribute("code");
                    this.session.errorMessage = readText(parser);
                    // Codes 401 and 502 set failed and end the parse with an exception. Any other
                    // code only shows errorMessage in an error alert over tabCanvas, and the loop
                    // moves to the next child.
                    if ((code.equals("401")) || (code.equals("502"))) {
                        this.session.failed = true;
                        throw new Exception(this.session.errorMessage);
                    }
                    Pica.showErrorAlert(this.session.errorMessage, Pica.tabCanvas);
                } else skipElement(parser);
            }
        } else if (type.equals("get")) {
            while (parser.nextToken() == 2) {
                if (parser.tagName.equals("query")) {
                    String xmlns = parser.getAttribute("xmlns");
                    // Each item of a jabber:iq:msnauth query is queued on the listener as an ask
                    // with its jid, name and subscription, and the pending notice is shown once
                    // per item.
                    if (xmlns.equals("jabber:iq:msnauth")) {
                        while (parser.nextToken() == 2)
                            if (parser.tagName.equals("item")) {
                                String jid = parser.getAttribute("jid");
                                String name = parser.getAttribute("name");
                                String subscription = parser.getAttribute("subscription");
                                this.session.listener.queueAsk(jid, name, subscription);
                                Notifier.showPending();
                                skipElement(parser);
                            } else {
                                skipElement(parser);
                            }
                    } else {
                        skipElement(parser);
                    }
                } else {
                    skipElement(parser);
                }
            }
        } else if (type.equals("set")) {
            while (parser.nextToken() == 2) {
                if (parser.tagName.equals("query")) {
                    String xmlns = parser.getAttribute("xmlns");
                    // A missing or empty xmlns is skipped here, before equals is called on it.
                    if ((xmlns == null) || (xmlns.length() == 0)) {
                        skipElement(parser);
                    }else if (xmlns.equals("jabber:iq:roster")) {
                        parseRoster(parser);
                    } else if (xmlns.equals("vcard-temp")) {
                        if (type.equals("set"))
                            parseVCard(parser, to, from);
                        else {
                            parseVCardNick(parser);
                        }
                    } else skipElement(parser);
                } else if (parser.tagName.equals("vcard")) {
                    // A bare vcard child is parsed the same way as a vcard-temp query.
                    parseVCard(parser, to, from);
                } else {
                    skipElement(parser);
                }
            }
        } else if ((type.equals("result")) && (id != null) && (id.equals(""))) {
            // A result whose id is the empty string makes the worker send an available presence;
            // the stanza's contents are skipped.
            Pica.worker.sendPresenceType("available");
            skipElement(parser);
        } else if((type.equals("result")) && (from != null) && (from.toLowerCase().equals(new StringBuffer().append(Pica.loginScreen.userName.replace('@', '%').toLowerCase()).append("@msn.pica").toString())) && (to != null) && (to.indexOf(LoginForm.sessionToken) >= 0))
        {
            while (parser.nextToken() == 2) {
                if (parser.tagName.equals("query")) {
                    String xmlns = parser.getAttribute("xmlns");
                    if ("vcard-temp".equals(xmlns)) {
                        parseVCardNick(parser);
                    } else {
                        skipElement(parser);
                    }
                } else {
                    skipElement(parser);
                }
            }
        } else if ((type.equals("result")) && (from != null) && (from.equals("pica"))) {
            // The channel list (reply to SessionThread.requestChannel, jabber:iq:picazone).
            while (parser.nextToken() == 2) {
                if (parser.tagName.equals("query")) parseChannels(parser);
                else skipElement(parser);
            }
        } else if ((type.equals("result")) && (from != null) && (from.indexOf(LoginForm.sessionToken) != -1)) {
            Pica.worker.onGatewayReady();
            skipElement(parser);
        } else if ((type.equals("result")) && (from == null)) {
            // The roster asked for with mypresence: each item goes to the listener's contact list.
            while (parser.nextToken() == 2) {
                // Only a jabber:iq:roster query is read. Each item passes jid, name, gbcode and
                // subscription to addEntry, and every child, item or not, is then skipped to its
                // end.
                if (parser.tagName.equals("query") && "jabber:iq:roster".equals(parser.getAttribute("xmlns"))) {
                    while (parser.nextToken() == 2) {
                        if (parser.tagName.equals("item"))
                            this.session.listener.addEntry(parser.getAttribute("jid"), parser.getAttribute("name"), parser.getAttribute("gbcode"), parser.getAttribute("subscription"));
                        skipElement(parser);
                    }
                } else skipElement(parser);
            }
        }
        else
            skipElement(parser);
    }

    private void parseRoster(XmlParser parser) throws Exception
    {
        // While the roster is locked, pushed roster items are skipped, not acted on.
        if (Pica.worker.stopping) {
            skipElement(parser);
            return;
        }
        while (parser.nextToken() == 2) {
            if (parser.tagName.equals("item")) {
                String jid = parser.getAttribute("jid");
                String gbcode = parser.getAttribute("gbcode");
                String name = parser.getAttribute("name");
                String subscription = parser.getAttribute("subscription");
                // The gateway's own entry with subscription "from" ends roster handling. It and
                // the items after it are skipped and get no login request.
                if ((jid.equals("msn.pica")) && (name != null) && (name.equals("MSP-GW")) &&(subscription !=null) && (subscription.equals("from"))) {
                    // The first skip consumes the gateway item itself. The second consumes the
                    // rest of the enclosing query, so the caller's loop resumes after it.
                    skipElement(parser);
                    skipElement(parser);
                    return;
                }
                // Every other item goes to the notifier with its jid, subscription and gbcode.
                Pica.notifier.handleRosterItem(jid, subscription, gbcode);
                skipElement(parser);
            }
            else skipElement(parser);
        }
    }

    // Each <item id name folder icon mode params> holds up to 20 <action type label url phone/>;
    // an entry goes to the channel list as addTrack takes it (row: id, type, label, url, phone).
    private void parseChannels(XmlParser parser) throws Exception
    {
        while (parser.nextToken() == 2) {
            if (parser.tagName.equals("item")) {
                String id = parser.getAttribute("id");
                String name = parser.getAttribute("name");
                String folder = parser.getAttribute("folder");
                // icon must be a decimal integer; otherwise Integer.parseInt throws
                // NumberFormatException, which ends the parse.
                int icon = Integer.parseInt(parser.getAttribute("icon"));
                String mode = parser.getAttribute("mode");
                String params = parser.getAttribute("params");
                // The table always has 20 rows, and updateEntry gets no count. With 3 actions,
                // rows 0 to 2 are filled and rows 3 to 19 hold five nulls each. Actions after the
                // twentieth are skipped.
                String[][] rows = new String[20][5];
                int n = 0;
                while (parser.nextToken() == 2) {
                    if (parser.tagName.equals("action") && n < 20) {
                        rows[n][0] = id;
                        rows[n][1] = parser.getAttribute("type");
                        rows[n][2] = parser.getAttribute("label");
                        rows[n][3] = parser.getAttribute("url");
                        rows[n][4] = parser.getAttribute("phone");
                        n++;
                    }
                    // Every child, stored or not, is skipped to its end so the next nextToken
                    // reaches the following sibling.
                    skipElement(parser);
                }
                this.session.listener.updateEntry(id, name, folder, icon, rows, mode, params);
            }
            else skipElement(parser);
        }
    }

    private void parseVCard(XmlParser parser, String to, String from) throws Exception
    {
        // Starts empty, so a vCard without NICKNAME sets the notifier's nickname to the empty
        // string; with several NICKNAME children, the last one wins.
        String nickname = "";
        while (parser.nextToken() == 2) {
            if (parser.tagName.equals("NICKNAME"))
                nickname = readText(parser);
            else {
                skipElement(parser);
            }
        }
        Notifier.setNickname(nickname);
    }

    private void parseVCardNick(XmlParser parser) throws Exception {
        while (parser.nextToken() == 2) {
            if (parser.tagName.equals("NICKNAME")) {
                // If no NICKNAME is present, nickname keeps its previous value, and headerNickname is
                // still recomputed from it.
                Pica.nickname = readText(parser);
            }
            else
                skipElement(parser);
        }
        // The header text is derived after the loop from whatever Pica.nickname now holds; repaint
        // then redraws tabCanvas with it.
        Pica.headerNickname = TabCanvas.truncateText(Pica.nickname, TabCanvas.ALIGN_START);
        Pica.tabCanvas.repaint();
    }

    private void handlePresence(XmlParser parser)
            throws Exception
    {
        String from = parser.getAttribute("from");
        String type = parser.getAttribute("type");
        String to = parser.getAttribute("to");
        String status = "";
        String show = null;
        String gbcode = "";
        while (parser.nextToken() == 2) {
            String tag;

            if ((tag = parser.tagName).equals("status")) {
                status = readText(parser);
                // Status is cut to its first 7 characters, e.g. "meeting now" becomes "meeting".
                if ((status != null) && (status.length() > 7))
                    status = status.substring(0, 7);
            } else if (tag.equals("error")) {
                skipElement(parser);
            } else if (tag.equals("show")) {
                show = readText(parser);
            }
            else if (tag.equals("gbcode")) {
                gbcode = readText(parser);
            } else {
                skipElement(parser);
            }
        }
        // Branch order matters: an error presence removes the sender from the roster before any
        // gateway or own-account check is made.
        if ((type != null) && (type.equals("error")))
            this.session.modifyRosterItem(from, "remove");
        else if ((type != null) && (type.equals("subscribe")) && (from != null) && (from.equals("msn.pica")) && (to != null) && (to.indexOf(LoginForm.sessionToken) != -1))
            Pica.worker.sendSubscribeOk("subscribed");
        else if ((type != null) && (type.equals("subscribe")) && (to != null) && (to.indexOf(LoginForm.sessionToken) != -1)); // other subscription requests are ignored
        else if(((type == null) || (type.equals("available"))) && (from != null) && (from.equals("msn.pica")) && (to != null) && (to.indexOf(LoginForm.sessionToken)!=-1))
        {
            // A plain or available presence from the gateway to this session marks sign-in as
            // complete and saves the account and its settings.
            Pica.display.setCurrent(Pica.tabCanvas);
            // Presence is set to 4 on sign-in, before tabCanvas is repainted.
            Pica.presence = 4;
            Pica.tabCanvas.repaint();
            Pica.loginScreen.saveAccount();
            Pica.loginScreen.saveSettings();
            // Records the domain index and account now in use as the saved ones, after both have
            // been written by saveAccount and saveSettings.
            Pica.loginScreen.savedDomainIndex = Pica.loginScreen.domainIndex;
            Pica.loginScreen.savedAccount = Pica.loginScreen.accountId;
            // With ads on (dispatch ad=1) they are asked for now; the login ad is kept for the
            // next start, and the footer banner is asked for again every ad_interval seconds.
            if (Pica.adsEnabled) {
                SessionThread.requestAds(false);
                Pica.lastAdTime = System.currentTimeMillis();
                // adRefresh is true only when adInterval is set.
                Pica.adRefresh = Pica.adInterval != null;
            }
        }
        else if((type != null) && (type.equals("unavailable")) && (from != null) && (from.equals("msn.pica")) && (to != null) && (to.indexOf(LoginForm.sessionToken)!=-1))
        {
            // Mode 7 turns the gateway's unavailable presence into a normal exit. Mode 16
            // suppresses the alert. In every case the session is disconnected.
            if (Pica.presence == 7) {
                Pica.logoutConfirmed = true;
            } else if (Pica.presence != 16) {
                Pica.showInfoAlert("您已经在别处登录...", 3000, Pica.loginScreen);
            }
            // Runs for every presence value, after the alert if one was shown.
            Pica.worker.finishSession(true);
        }
        else if (((type == null) || (type.equals("available"))) && (from != null) && (from.toLowerCase().equals(new StringBuffer().append(Pica.loginScreen.userName.replace('@', '%').toLowerCase()).append("@msn.pica").toString()))) {
            // The account's own presence only changes presence for the show values listed below.
            // An unknown show value leaves the style unchanged, so it is forwarded as an ordinary
            // presence.
            byte previousStyle = Pica.presence;
            if (status != null)
            {
                // An empty or missing show means plain online. presenceShow then receives that
                // same null or empty value.
                if ((show == null) || (show.equals(""))) {
                    Pica.presence = 4;
                    Pica.presenceShow = show;
                }
                else if(show.equals("busy"))
                {
                    Pica.presence = 5;
                    Pica.presenceShow = "busy";
                }
                else if(show.equals("away"))
                {
                    Pica.presence = 6;
                    Pica.presenceShow = "away";
                }
                else if(show.equals("iv"))
                {
                    Pica.presence = 9;
                    Pica.presenceShow = "iv";
                }
            }
            // A changed presence value confirms the user's own status change with an info alert.
            // An unchanged one, e.g. show busy arriving while presence is already 5, is passed to
            // updateContact as an available presence.
            if (previousStyle != Pica.presence)
                Pica.showInfoAlert("状态改变成功", 3000, Pica.tabCanvas);
            else
                this.session.listener.updateContact(from, "available", status, show);
        } else {
            // Any other presence goes to the listener with a missing type taken as available; e.g.
            // an unavailable presence from a contact reaches updateContact with type unavailable
            // and whatever status and show it carried.
            if (type == null)
                type = "available";
            this.session.listener.updateContact(from, type, status, show);
        }
    }

    private boolean handleMessage(XmlParser parser)
            throws Exception
    {
        String from = parser.getAttribute("from");
        String type = parser.getAttribute("type");
        String body = null;
        boolean hasBody = false;
        while (parser.nextToken() == 2) {
            // For an error message every child is skipped, so hasBody stays false and nothing is
            // delivered.
            if ((type != null) && (type.equals("error")))
                skipElement(parser);
            else{
                String tag;
                if ((tag = parser.tagName).equals("body")) {
                    body = readText(parser);
                    hasBody = true;
                }
                else if (tag.equals("x"))
                {
                    String xmlns = parser.getAttribute("xmlns");
                    if (xmlns == null)
                        skipElement(parser);
                    else if (xmlns.equals("jabber:x:roster")) {
                        // Every child of a jabber:x:roster element is skipped, and the loop's
                        // final nextToken stands in for a skipElement call on the x element
                        // itself.
                        while (parser.nextToken() == 2) {
                            skipElement(parser);
                        }
                    } else {
                        skipElement(parser);
                    }
                } else {
                    skipElement(parser);
                }
            }
        }
        if ((hasBody) && (from != null) && (from.length() > 0) && (!from.startsWith(new StringBuffer().append(Pica.loginScreen.userName.replace('@', '%')).append("@msn.pica").toString())) && ((type == null) || (!type.equals("error"))))
            this.session.listener.receiveMessage(from, body, "");
        return hasBody;
    }

}
