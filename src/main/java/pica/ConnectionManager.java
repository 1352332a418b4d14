/*
 * Drives the session lifecycle and applies server events to the shared Pica state. initScreens
 * builds a fresh tab canvas, roster, message log and request queue and sets state to 0.
 * sendGatewayLogin sends the login and moves state to 5, and error paths end in resetState, which
 * sets state back to -1. handleConnectionLost picks an error path or a new session based on
 * loggedOut, reconnecting and state. Presence, contact-status, request and message callbacks
 * update contactList, pendingRequests, messageLog and messageCanvas. Most of these entry points
 * return at once while the worker is stopping.
 */
package pica;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

//连接管理
public final class ConnectionManager {

	/**
	 * Cleared by the constructor and by initScreens. handleConnectionLost reads it to choose
	 * between an immediate error and a login restart.
	 */
	private boolean reconnecting;
    /**
     * Values are -1 after any reset, 0 after initScreens and 5 once the login is sent. The values
     * 1 and 4 are set just before an error alert and replaced by -1 when resetState follows.
     */
    public byte state = -1;
	/**
	 * Time of the last received message in milliseconds, used to space out the notification sound.
	 */
	private long lastSoundTime;

    public ConnectionManager() {
    	reconnecting = false;
    	lastSoundTime = 0;
    }

    // 清空所有数据，准备重新连接
    public final void initScreens() {
        // The splash screen is created once and reused by later calls. resetState below needs it
        // to exist.
        if (Pica.progressScreen == null)
        	Pica.progressScreen = new SplashCanvas();
        resetState();
        Pica.display.setCurrent(Pica.progressScreen);
        Pica.progressScreen.startAnimation();
        reconnecting = false;
        // A fresh TabCanvas and roster are built on every call. Adding the roster first makes it
        // element 0, so selectTab(0) makes it the active screen.
        Pica.tabCanvas = new TabCanvas();
        Pica.contactList = new ContactListScreen();
        Pica.messageLog = new ItemCacheList();
        Pica.tabCanvas.screens.addElement(Pica.contactList);
        Pica.tabCanvas.selectTab(0);
        Pica.pendingRequests = new Vector();
        state = 0;
    }

    public final void refresh() {
        try {
            // Runs the same reset as the error paths but discards any exception, such as a
            // NullPointerException when progressScreen has not been created yet.
            resetState();
        } catch (Exception e) {
        }
    }
    //登录后，连接中显示错误信息
    public final void showMessage(String message) {
        if (Pica.worker.stopping)
        	return;
        // state holds 1 only while the alert is raised, and resetState then sets it back to -1.
        state = 1;
        Pica.showErrorAlert(message, Pica.loginScreen);
        resetState();
    }
    //断线后
    public final void handleConnectionLost(String errorMessage) {
        if (Pica.worker.stopping)
        	return;
        // Waits for any alert on screen before choosing the next screen.
        Pica.waitForAlertDismiss();
        boolean restart = false;

        try {
            // A user logout goes straight to the login screen with no error shown.
            if (Pica.progressScreen.loggedOut) {
                Pica.display.setCurrent(Pica.loginScreen);
            } else {
                if (!reconnecting) {
                    // Once the login has been sent (state above 4), the caller's own text is
                    // shown. Earlier failures get the generic network message and a reset.
                    if (state > 4)
                        Pica.display.setCurrent(new Alert("错误", errorMessage,
                                null, AlertType.ERROR), Pica.loginScreen);
                    else
                    	showMessageAndReset("由于网络问题连接中断，请重新登录");
                } else {
                    Pica.display.setCurrent(Pica.loginScreen);
                    Pica.showErrorAlert("由于网络问题连接中断，请重新登录", Pica.loginScreen);
                    // restart is true only when loggedOut is false, and it leads to a new session
                    // below.
                    restart = Pica.progressScreen.loggedOut ? false : true;
                }
            }

            // loggedOut is cleared only after the branch above has read it.
            Pica.progressScreen.loggedOut = false;
            // Runs for every branch, including after showMessageAndReset has already reset.
            resetState();
            if (restart) {
                Pica.worker.aborted = true;
                Pica.loginScreen.startSession(false);
            }
        } catch (Exception exception) {
            // A failure skips the rest of the handling, including the reset and the restart.
            return;
        }
    }
    //发送登录请求
    public final void sendGatewayLogin() throws Exception {
        if (Pica.worker.stopping)
        	return;
        // The password is read from the field at send time and is not kept here.
        String passwd = Pica.loginScreen.passwordField.getString();
        // rosterLimit is sent as text here. updatePresence also uses it as the roster cap.
        Pica.worker.sendMsnLogin(Pica.loginScreen.userName,
                passwd, Integer.toString(Pica.rosterLimit));
        // state 5 lets handleConnectionLost show the caller's error text. Exceptions from the send
        // and from the sleep reach the caller.
        state = 5;
        Thread.sleep(200L);
    }

    //    错误行为提示
    private void showMessageAndReset(String message) {
        if (Pica.worker.stopping)
        	return;
        // state 4 is below the threshold of 5 and lasts only until resetState.
        state = 4;
        Pica.showErrorAlert(message, Pica.loginScreen);
        resetState();
    }
    //连接中更改个人信息中的名称
    public static void applyProfileName(String name) {
        Pica.nickname = name;
        // headerNickname is the shortened form that the main screen draws in its header.
        Pica.headerNickname = TabCanvas.truncateText(Pica.nickname, TabCanvas.ALIGN_START);
        Pica.showInfoAlert("个人资料修改成功", 3000, Pica.tabCanvas);
    }

    //    自动验证加好友
    public static void showVerificationRequest() {
        // requestsAnswered is set just before the check, so the form opens whenever the tab canvas
        // exists and requests are pending.
        Pica.requestsAnswered = true;

        if (Pica.requestsAnswered == true && Pica.tabCanvas != null
                && Pica.pendingRequests != null && !Pica.pendingRequests.isEmpty()) {

            if (Pica.display.getCurrent() instanceof MessageCanvas) {
                // The form gets the chat canvas when a chat is on screen, and the tab canvas
                // otherwise.
                Pica.display.setCurrent(new SettingsForm("验证请求",
                        Pica.messageCanvas));
            } else {
                Pica.display.setCurrent(new SettingsForm("验证请求",
                        Pica.tabCanvas));
            }
        }
    }

    //    验证加好友
    public final void addPendingRequest(String guid, String displayName,
                                        String status) {
        if (Pica.worker.stopping)
        	return;
        if (Pica.contactList == null)
        	return;

        if (displayName == null) {
            String account = guid.substring(0, guid.indexOf('@'));
            account = account.replace('%', '@');

            displayName = account;
        }

        if (status.equals("ask")) {
            // Only the status ask queues a request, stored as guid#displayName. Repeated requests
            // add repeated entries.
            Pica.pendingRequests.addElement(guid + "#" + displayName);
        }
    }

    //    状态改变
    public final void updatePresence(String guid, String type, String displayName,
                                     String show, String extra) {
        if (Pica.worker.stopping)
        	return;
        try {
            byte iconIndex;
            if (type != null) {
                // Lowercasing makes the comparisons below case-insensitive. A null type skips the
                // whole update.
                type = type.toLowerCase();
            }
            if (show != null) {
                show = show.toLowerCase();
            }

            if (type != null) // 包含有状态信息
            {
                ListEntry contact;
                if ((contact = Pica.contactList.findContact(guid)) == null) {
                    // 好友列表中没此联系人
                    iconIndex = 0;

                    if (type.equals("unavailable")) {
                        return;// 联系人以离线状态登录不用做任何处理
                    }
                    // 未定义则认为在线
                    if (show == null) {
                        // Icons 4, 5 and 6 match the header's presence cells. Any other show value
                        // keeps 0.
                        iconIndex = 4;
                    } else if (show.equals("busy")) {
                        iconIndex = 5;
                    } else if (show.equals("away")) {
                        iconIndex = 6;
                    }

                    // Chat-group entries of style 0 count toward the roster cap alongside the
                    // online group.
                    int listedCount = 0;
                    for (int i = 0;
                            i < Pica.contactList.chatGroup.items.size();
                            ++i) {
                        ListEntry item
                                = (ListEntry) Pica.contactList.chatGroup.
                                items.
                                getItem(i);
                        if (item.style == 0)
                            listedCount++;
                    }
                    // 人数未超上限时才加入新联系人
                    if (Pica.contactList.onlineGroup.items.size() + listedCount <=
                            Pica.rosterLimit - 1) {
                        // The sum must stay below rosterLimit. With a limit of 50, 45 online plus
                        // 4 in the chat group give 49, so the contact is added; a sum of 50 drops
                        // it silently. New entries get type available and style 0, whatever type
                        // arrived.
                        ListEntry listItem
                                = new ListEntry(guid, "available",
                                                show, extra, displayName, "",
                                                iconIndex, (byte) 0);
                        listItem.label
                                = TabCanvas.truncateText(displayName, TabCanvas.ALIGN_END);
                        // Raises contactSignedIn only when the login sound option is on. It is not
                        // cleared here.
                        if (Pica.loginScreen.loginSoundEnabled)
                            Pica.contactSignedIn = true;
                        ContactListScreen.addToGroup(listItem,
                                Pica.contactList.onlineGroup);
                    }
                } else {

                    // Known contacts keep their stored extra and nickname, so the extra argument
                    // only reaches new entries. -1 is passed as the icon.
                    Pica.contactList.applyPresence(contact, type, show,
                            displayName, contact.extra, ( byte) -1,
                                                    contact.nickname);

                }
                // Repaints on both paths, including when the cap refused a new contact.
                Pica.tabCanvas.repaint();
            }
        } catch (Exception exception) {
            // Any failure, such as a null contactList, ends the update quietly.
            return;
        }
    }
    //    更新MSN联系人的状态标记
    public static void setPendingFlag(ListEntry item, String guid,
                                      byte iconIndex) {
        // Applies only when "@msn.pica" appears after position 0. The first call does a full
        // update and sets chatting. Later calls only change iconIndex.
        if (guid.indexOf("@msn.pica") > 0) {
            if (item != null) {
                item.unread = true;
                if (!item.chatting) {
                    Pica.contactList.applyPresence(item, item.type,
                            item.show, item.detail, item.extra, iconIndex,
                            item.nickname);
                    item.chatting = true;
                } else {
                    item.iconIndex = iconIndex;
                }
            }
        }
    }

    //    重置状态
    private void resetState() {
        state = -1;
        // progressScreen must exist, because setState is called on it directly.
        Pica.progressScreen.setState(0,
                                      Pica.display.getCurrent());
        Pica.releaseResources();
    }

    //    联系人状态
    public final void handleContactStatus(String guid, String type,
                                          String message) {
        // Any other type value is ignored.
        if (type.equals("remove")) // 表示被删除
            removeContact(guid);
        else if (type.equals("normal")) // 表示被添加
            showContactAdded();
    }

    //    删除好友
    private void removeContact(String guid) {
        if (Pica.worker.stopping)
        	return;
        ListEntry item = Pica.contactList.findContact(guid);
        // The command set is read before removal so that a change caused by the shorter list can
        // be detected.
        int previousSet = Pica.contactList.commandSet();
        // An unknown guid changes nothing and shows no alert.
        if (item != null) {
            Pica.contactList.removeFromGroup(item);
            Pica.contactList.prepareLayout();
            // After the last row is removed, the selection is pulled back: 5 rows with row 4
            // selected become 4 rows with row 3 selected. An empty list gives -1.
            if (Pica.contactList.selectedIndex > Pica.contactList.itemCount - 1) {
                Pica.contactList.selectedIndex = Pica.contactList.itemCount - 1;
                Pica.contactList.prepareLayout();
            }

            int newSet = Pica.contactList.commandSet();
            if (newSet != previousSet)
            	Pica.contactList.switchCommands(Pica.tabCanvas,
                                             previousSet, newSet);

            Pica.showInfoAlert("删除联系人成功", 3000, Pica.tabCanvas);
        }
    }
    //    告知添加成功
    private static void showContactAdded() {
        String message = "添加联系人成功";
        Displayable currentState = Pica.display.getCurrent();
        // With no pending requests, the notice returns to the chat if one is showing, otherwise to
        // the tab canvas. Otherwise it returns to the current screen.
        if (Pica.pendingRequests == null || Pica.pendingRequests.isEmpty()) {
            if (currentState instanceof MessageCanvas)
                Pica.showInfoAlert(message, 3000, Pica.messageCanvas);
            else
                Pica.showInfoAlert(message, 3000, Pica.tabCanvas);
        } else
        	Pica.showInfoAlert(message, 3000, currentState);
    }
    //    接收到消息

    public final void receiveMessage(String guid, String message) {
        if (Pica.worker.stopping)
        	return;
        try {
            Pica.waitForAlertDismiss();
            // Every message is logged before the sender is looked up, even for unknown senders.
            ChatMessage chat = new ChatMessage(guid, message, (byte) 0);
            Pica.messageLog.put(chat);

            ListEntry item;
            if ((item = Pica.contactList.
                    findContact(guid)) == null) {
            	// Unknown senders get a temporary entry named from the guid before '@', with '%'
            	// turned into '@' and cut to seven characters. It is not added to any group here,
            	// and a guid without '@' throws into the catch.
            	String from = guid.substring(0, guid.indexOf("@"));
            	from = from.replace('%', '@');	
                if(from.length() >= 7)
                {
                    from = from.substring(0, 7);
                }
                item = new ListEntry(guid, "", "", "", from, "",
                                                          (byte) 4,
                                                          (byte) 1);
                item.label = TabCanvas.
                        truncateText(from, TabCanvas.ALIGN_END);
            }

            if (Pica.messageCanvas == null) {
                Pica.messageCanvas = new MessageCanvas(item);
            } else {
                // An open chat reloads its messages only when its key matches this sender.
                if(Pica.messageCanvas.session.key != null)
                if (Pica.messageCanvas.session.key.equals(
                        guid)) {
                    Pica.messageCanvas.messages = MessageCanvas.
                            loadConversation(item.key);
                }
            }

            // Marks the entry unread and passes its current icon.
            setPendingFlag(item, guid,
                           item.iconIndex);

            // lastSoundTime is updated for every message, played or not, so a sound needs a
            // 3-second gap since the previous message. Messages at 0 s, 2 s and 4 s sound only at
            // 0 s.
            if (Pica.loginScreen.messageSoundEnabled && (System.currentTimeMillis() - lastSoundTime) > 3000) {
                AlertType.ALARM.playSound(Pica.display);
                AlertType.WARNING.playSound(Pica.display);
                AlertType.INFO.playSound(Pica.display);
                AlertType.WARNING.playSound(Pica.display);
                AlertType.INFO.playSound(Pica.display);
            }
            lastSoundTime = System.currentTimeMillis();

            // The chat canvas is repainted only when it is on screen, but the tab canvas is
            // repainted in every case.
            if (Pica.display.getCurrent() instanceof MessageCanvas) {
                Pica.messageCanvas.repaint();
            }
            Pica.tabCanvas.repaint();

        } catch (Exception e) {
        }
    }
}
