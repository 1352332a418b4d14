import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

//连接管理
public final class ConnectionManager {

	private boolean reconnecting;
    /**
     * State values: -1 after reset, 0 after initScreens, 1 after showMessage, 4 after
     * showMessageAndReset, 5 once the login request is sent.
     */
    public byte state = -1;
	private long lastSoundTime;

    public ConnectionManager() {
    	reconnecting = false;
    	lastSoundTime = 0;
    }

    // 清空所有数据，准备重新连接
    public final void initScreens() {
        resetState();
        if (Pica.connectionState == null)
        	Pica.connectionState = new ProgressCanvas();
        Pica.display.setCurrent(Pica.connectionState);
        Pica.connectionState.start2();
        reconnecting = false;
        // A fresh MainCanvas and roster are built on every call. Adding the roster first makes it
        // element 0, so activateScreen makes it the active screen.
        Pica.preferences = new MainCanvas();
        Pica.contactRoster = new ContactListScreen();
        Pica.chatManager = new ItemCacheList();
        Pica.preferences.screens.addElement(Pica.contactRoster);
        Pica.preferences.activateScreen();
        Pica.messages = new Vector();
        state = 0;
    }

    public final void refresh() {
        try {
            resetState();
        } catch (Exception e) {
        }
    }
    //登录后，连接中显示错误信息
    public final void showMessage(String message) {
        // Every handler returns early once the session is stopped.
        if (Pica.session.stopped)
        	return;
        state = 1;
        Pica.showError(message, Pica.mainScreen);
        resetState();
    }
    //断线后
    public final void handleConnectionLost(String errorMessage) {
        if (Pica.session.stopped)
        	return;
        Pica.waitForAlert();
        boolean isMobile = false;

        try {
            if (Pica.connectionState.cancelled) {
                Pica.display.setCurrent(Pica.mainScreen);
            } else {
                if (!reconnecting) {
                    // Above 4 means a login request was sent, so the server's own message is
                    // shown. Earlier failures get the generic notice and state 4.
                    if (state > 4)
                        Pica.display.setCurrent(new Alert("错误", errorMessage,
                                null, AlertType.ERROR), Pica.mainScreen);
                    else
                    	showMessageAndReset("由于网络问题连接中断，请重新登录");
                } else {
                    Pica.display.setCurrent(Pica.mainScreen);
                    Pica.showError("由于网络问题连接中断，请重新登录", Pica.mainScreen);
                    isMobile = Pica.connectionState.cancelled ? false : true;
                }
            }

            // cancelled is cleared only after the branch above has read it.
            Pica.connectionState.cancelled = false;
            resetState();
            if (isMobile) {
                Pica.session.autoLogin = true;
                LoginForm.startLogin(false);
            }
        } catch (Exception exception) {
            // Any failure while handling the loss is dropped silently.
            return;
        }
    }
    //发送登录请求
    public final void sendRequest() throws Exception {
        if (Pica.session.stopped)
        	return;
        String passwd = Pica.mainScreen.passwordField.getString();
        // maxLength is sent as text here. updatePresence also uses it as the roster cap.
        Pica.session.login(Pica.mainScreen.account,
                passwd, Integer.toString(Pica.maxLength));
        state = 5;
        // Blocks the caller for 200 ms after the request.
        Thread.sleep(200L);
    }

    //    错误行为提示
    private void showMessageAndReset(String message) {
        if (Pica.session.stopped)
        	return;
        state = 4;
        Pica.showError(message, Pica.mainScreen);
        resetState();
    }
    //连接中更改个人信息中的名称
    public static void applyProfileName(String name) {
        Pica.userName = name;
        Pica.userPhone = MainCanvas.truncateName(Pica.userName);
        Pica.showInfo("个人资料修改成功", 3000, Pica.preferences);
    }

    //    自动验证加好友
    public static void showVerificationRequest() {
        // connected is set just before the check, so the form opens whenever preferences exist and
        // requests are pending.
        Pica.connected = true;

        if (Pica.connected == true && Pica.preferences != null
                && Pica.messages != null && !Pica.messages.isEmpty()) {

            if (Pica.display.getCurrent() instanceof MessageCanvas) {
                Pica.display.setCurrent(new SettingsForm("验证请求",
                        Pica.settingsStore));
            } else {
                Pica.display.setCurrent(new SettingsForm("验证请求",
                        Pica.preferences));
            }
        }
    }

    //    验证加好友
    public final void addPendingRequest(String guid, String displayName,
                                        String status) {
        if (Pica.session.stopped)
        	return;
        if (Pica.contactRoster == null)
        	return;

        if (displayName == null) {
            String account = guid.substring(0, guid.indexOf('@'));
            account = account.replace('%', '@');

            displayName = account;
        }

        // Only "ask" requests are queued, as "guid#displayName". A null status throws.
        if (status.equals("ask")) {
            Pica.messages.addElement(guid + "#" + displayName);
        }
    }

    //    状态改变
    public final void updatePresence(String guid, String type, String displayName,
                                     String show, String extra) {
        if (Pica.session.stopped)
        	return;
        try {
            byte extraId;
            if (type != null) {
                type = type.toLowerCase();
            }
            if (show != null) {
                show = show.toLowerCase();
            }

            if (type != null) // 包含有状态信息
            {
                ListEntry position;
                if ((position = Pica.contactRoster.findContact(guid)) == null) {
                    // 好友列表中没此联系人
                    extraId = 0;

                    // An unknown contact going offline is ignored.
                    if (type.equals("unavailable")) {
                        return;// 联系人以离线状态登录不用做任何处理
                    }
                    // 未定义则认为在线
                    if (show == null) {
                        // Icon ids: no show gives 4, "busy" gives 5, "away" gives 6. Any other
                        // value keeps 0.
                        extraId = 4;
                    } else if (show.equals("busy")) {
                        extraId = 5;
                    } else if (show.equals("away")) {
                        extraId = 6;
                    }

                    int xCount = 0;
                    for (int xy = 0;
                            xy < Pica.contactRoster.chattingGroup.details.size();
                            ++xy) {
                        ListEntry item
                                = (ListEntry) Pica.contactRoster.chattingGroup.
                                details.
                                getItem(xy);
                        if (item.style == 0)
                            xCount++;
                    }
                    // 人数未超上限时才加入新联系人
                    if (Pica.contactRoster.onlineGroup.details.size() + xCount <=
                            Pica.maxLength - 1) {
                        ListEntry listItem
                                = new ListEntry(guid, "available",
                                                show, extra, displayName, "",
                                                extraId, (byte) 0);
                        listItem.label
                                = MainCanvas.truncateName(displayName);
                        if (Pica.mainScreen.notifyEnabled)
                            Pica.dirty = true;
                        ContactListScreen.addToGroup(listItem,
                                Pica.contactRoster.onlineGroup);
                    }
                } else {

                    // A known contact keeps its extra, and -1 is passed for the icon byte.
                    Pica.contactRoster.updateContact(position, type, show,
                            displayName, position.extra, ( byte) -1,
                                                    false);

                }
                ( (Canvas)Pica.preferences).repaint();
            }
        } catch (Exception exception) {
            return;
        }
    }
    //    更新MSN联系人的状态标记
    public static void setPendingFlag(ListEntry item, String guid,
                                      byte extraChar) {
        // Applies only when "@msn.pica" appears after position 0. The first call does a full
        // update and sets isFocused. Later calls only change iconIndex.
        if (guid.indexOf("@msn.pica") > 0) {
            if (item != null) {
                item.isEnabled = true;
                if (!item.isFocused) {
                    Pica.contactRoster.updateContact(item, item.title2,
                            item.subtitle2, item.detail, item.extra, extraChar,
                            true);
                    item.isFocused = true;
                } else {
                    item.iconIndex = extraChar;
                }
            }
        }
    }

    //    重置状态
    private void resetState() {
        // Resets the state to -1, puts the progress canvas at 0 over the current screen, and
        // releases resources.
        state = -1;
        Pica.connectionState.setState(0,
                                      Pica.display.getCurrent());
        Pica.releaseResources();
    }

    //    联系人状态
    public final void handleContactStatus(String guid, String type,
                                          String message) {
        // Only "remove" and "normal" are handled. A null type throws.
        if (type.equals("remove")) // 表示被删除
            removeContact(guid);
        else if (type.equals("normal")) // 表示被添加
            showContactAdded();
    }

    //    删除好友
    private void removeContact(String guid) {
        if (Pica.session.stopped)
        	return;
        ListEntry item = Pica.contactRoster.findContact(guid);
        int previousIndex = Pica.contactRoster.selectedKind();
        if (item != null) {
            Pica.contactRoster.removeContact(item);
            Pica.contactRoster.onRefresh();
            // Clamps the selection to the last row after removal. An empty roster leaves -1.
            if (Pica.contactRoster.selectedIndex > Pica.contactRoster.rowCount - 1) {
                Pica.contactRoster.selectedIndex = Pica.contactRoster.rowCount - 1;
                Pica.contactRoster.onRefresh();
            }

            int itemIndex = Pica.contactRoster.selectedKind();
            if (itemIndex != previousIndex)
            	Pica.contactRoster.onTouch(Pica.preferences,
                                             previousIndex, itemIndex);

            Pica.showInfo("删除联系人成功", 3000, Pica.preferences);
        }
    }
    //    告知添加成功
    private static void showContactAdded() {
        String message = "添加联系人成功";
        Displayable currentState = Pica.display.getCurrent();
        // With no pending requests, the notice returns to the chat if one is showing, otherwise to
        // preferences. Otherwise it returns to the current screen.
        if (Pica.messages == null || Pica.messages.isEmpty()) {
            if (currentState instanceof MessageCanvas)
                Pica.showInfo(message, 3000, Pica.settingsStore);
            else
                Pica.showInfo(message, 3000, Pica.preferences);
        } else
        	Pica.showInfo(message, 3000, currentState);
    }
    //    接收到消息

    public final void receiveMessage(String guid, String message) {
        if (Pica.session.stopped)
        	return;
        try {
            Pica.waitForAlert();
            ChatMessage chat = new ChatMessage(guid, message, (byte) 0);
            // The message is cached before the sender lookup, so messages from unknown senders are
            // kept too.
            Pica.chatManager.put(chat);

            ListEntry item;
            if ((item = Pica.contactRoster.
                    findContact(guid)) == null) {
            	// An unknown sender gets a temporary entry that is never added to the roster. Its
            	// name is cut to 7 characters.
            	String from = guid.substring(0, guid.indexOf("@"));
            	from = from.replace('%', '@');	
                if(from.length() >= 7)
                {
                    from = from.substring(0, 7);
                }
                item = new ListEntry(guid, "", "", "", from, "",
                                                          (byte) 4,
                                                          (byte) 1);
                item.label = MainCanvas.
                        truncateName(from);
            }

            if (Pica.settingsStore == null) {
                Pica.settingsStore = new MessageCanvas(item);
            } else {
                // An open chat reloads its messages only when it belongs to this sender.
                if(Pica.settingsStore.session.key != null)
                if (Pica.settingsStore.session.key.equals(
                        guid)) {
                    Pica.settingsStore.messages = MessageCanvas.
                            loadConversation(item.key);
                }
            }

            setPendingFlag(item, guid,
                           item.iconIndex);

            // Sound plays only if more than 3000 ms have passed since the previous message. The
            // time is updated on every message, so messages arriving faster than every 3 s stay
            // silent.
            if (Pica.mainScreen.syncEnabled && (System.currentTimeMillis() - lastSoundTime) > 3000) {
                AlertType.ALARM.playSound(Pica.display);
                AlertType.WARNING.playSound(Pica.display);
                AlertType.INFO.playSound(Pica.display);
                AlertType.WARNING.playSound(Pica.display);
                AlertType.INFO.playSound(Pica.display);
            }
            lastSoundTime = System.currentTimeMillis();

            if (Pica.display.getCurrent() instanceof MessageCanvas) {
                Pica.settingsStore.repaint();
            }
            ( (Canvas) Pica.preferences).repaint();

        } catch (Exception e) {
        }
    }
}
