/*
 * Lets the user type a chat message to one peer and handles the send, back, emoticon and phrase
 * commands, all routed through commandAction whether they come from the listener or from
 * onMenuItem. A send first checks or updates the contact's status and then hands the text to
 * sendMessage. sendMessage passes it to Pica.worker, stores it in Pica.messageLog, and appends it
 * to the shared Pica.chatWindow, creating that window as a new tab on first use. Every command is
 * ignored for 300 ms after the box is built.
 */
package pica;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * 聊天输入框类
 * 处理聊天输入和消息发送
 */
public final class ChatInputBox extends TextInputCanvas implements CommandListener {
    /** 对方ID */
    public String peerId;
    /** 前一个显示屏 */
    private Displayable previousScreen;
    /** 发送命令 */
    private Command sendCommand;
    /** 返回命令 */
    private Command backCommand;
    /** 表情命令 */
    private Command emoticonCommand;
    /** Insert-phrase command */
    private Command phraseCommand;
    /** The contact the message goes to */
    ListEntry contact;
    /** 打开时间 */
    long openTime;

    /**
     * 构造方法
     * @param title 标题
     * @param peerId 对方ID
     * @param message 消息对象
     * @param previousScreen 前一个显示屏
     * @param contact the contact the message goes to
     */
    public ChatInputBox(String title, String peerId, ChatMessage message, Displayable previousScreen, ListEntry contact) {
        // Preset text is clipped to getMaxSize() rather than to the literal 256; if that returns
        // 256, a 300-character draft keeps its first 256 characters.
        super(title, "", 256);
        int maxLength = getMaxSize();
        this.peerId = peerId;
        this.previousScreen = previousScreen;
        this.contact = contact;
        
        // A null message starts the box empty.
        setString(message == null ? "" : message.text.length() <= maxLength ? message.text : message.text.substring(0, maxLength));
        // Read by commandAction to drop commands that arrive within 300 ms of opening.
        this.openTime = System.currentTimeMillis();
        
        initCommands();
    }

    /**
     * 初始化命令
     */
    private void initCommands() {
        // Send, emoticon and phrase become menu items, and the back label becomes the hint;
        // onMenuItem maps a chosen label back to its command by text.
        sendCommand = new Command(Pica.messages[86], Command.OK, 2);
        backCommand = new Command(Pica.messages[1], Command.BACK, 0);
        emoticonCommand = new Command(Pica.messages[87], Command.SCREEN, 2);
        phraseCommand = new Command(Pica.messages[88], Command.SCREEN, 3);
        
        addMenuItem(sendCommand.getLabel());
        setHint(backCommand.getLabel());
        addMenuItem(emoticonCommand.getLabel());
        addMenuItem(phraseCommand.getLabel());
        
        setCommandListener(this);
    }

    /**
     * 命令处理
     * @param c 命令
     * @param d 显示对象
     */
    public final void commandAction(Command c, Displayable d) {
        try {
            // Commands that arrive too early do nothing and show nothing.
            if (System.currentTimeMillis() - openTime > 300L) {
                if (c == sendCommand) {
                    String text;
                    // Empty text shows an error alert and keeps the box open.
                    if ((text = getText()).length() == 0) {
                        Pica.showErrorAlert(Pica.messages[89], this);
                    } else {
                        if (contact != null) {
                            int result;
                            // For style 0, contactState result 2 updates the status with
                            // contact.key and then sends; 3 or 4 shows an alert for 3000 ms and
                            // returns unsent; any other result sends with no update. Style 1
                            // updates with peerId. Other styles, or a null contact, send straight
                            // away.
                            if (contact.style == 0) {
                                if ((result = ContactListScreen.contactState(contact)) == 2) {
                                    Notifier.updateStatus(contact, contact.key, contact.iconIndex);
                                }
                                else if (result == 3) {
                                    Pica.showInfoAlert(Pica.messages[8], 3000, this);
                                    return;
                                }
                                else if (result == 4) {
                                    Pica.showInfoAlert(Pica.messages[9], 3000, this);
                                    return;
                                }
                            }
                            else if (contact.style == 1) {
                                Notifier.updateStatus(contact, peerId, contact.iconIndex);
                            }
                        }
                        sendMessage(text);
                    }
                } else if (c == backCommand) {
                    Pica.display.setCurrent(previousScreen);
                } else if (c == emoticonCommand) {
                    // A new picker is built on each use and given this box.
                    Pica.emoticonPicker = new EmoticonPicker(this);
                    Pica.display.setCurrent(Pica.emoticonPicker);
                } else if (c == phraseCommand) {
                    Pica.symbolMenu = new SymbolMenu(this);
                    Pica.display.setCurrent(Pica.symbolMenu);
                }
            }
        } catch (Exception e){
            // Any exception is swallowed, and the current screen stays as it was.
            return;
        }
    }

    /**
     * Menu items and the right-hand hint of the editor carry the command labels; each runs its
     * command through commandAction.
     */
    public final void onMenuItem(String item) {
        // If two labels match, the first command in this order wins.
        Command[] commands = { sendCommand, backCommand, emoticonCommand, phraseCommand };
        for (int i = 0; i < commands.length; i++) {
            if (commands[i].getLabel().equals(item)) {
                // This still passes the 300 ms check in commandAction.
                commandAction(commands[i], this);
                return;
            }
        }
    }

    /**
     * 发送消息
     * @param text the message text
     */
    private void sendMessage(String text) {
        try {
            // The message is logged only after sendMessage returns. If it throws, nothing is logged
            // and the alert below is shown.
            Pica.worker.sendMessage(peerId, text, "chat");
            ChatMessage message = new ChatMessage(this.peerId, text, (byte) 1, "");
            Pica.messageLog.put(message);
            
            if (Pica.chatWindow == null) {
                // The first send builds the chat window for this contact and adds it as a tab
                // below.
                Pica.chatWindow = new ListPage(this.contact);
                // The head of chatQueue is taken and moved to the tail, so each send rotates
                // the queue by one.
                if (Pica.chatQueue.size() > 0) {
                    Pica.chatWindow.updater = (Updater) Pica.chatQueue.elementAt(0);
                    // sortMode comes from the static Updater.currentMode, not from the updater
                    // just taken.
                    Pica.sortMode = Updater.currentMode;
                    if (Pica.chatWindow.updater.paused) {
                        Pica.chatWindow.updater.resume();
                    }
                    Pica.chatQueue.removeElementAt(0);
                    Pica.chatQueue.addElement(Pica.chatWindow.updater);
                }
                // A UrlLink follows each message, and layout must run before the scroll, because
                // it sets contentHeight.
                Pica.chatWindow.addItem(message);
                Pica.chatWindow.addItem(new UrlLink());
                Pica.chatWindow.layoutItems();
                // Scrolls to the bottom. For example, contentHeight 500 with viewHeight 300 gives
                // 200, while contentHeight 200 gives -100, which is clamped to 0.
                Pica.chatWindow.scrollOffset = Pica.chatWindow.contentHeight - ListPage.viewHeight;
                if (Pica.chatWindow.scrollOffset <= 0) {
                    Pica.chatWindow.scrollOffset = 0;
                }
                Pica.tabCanvas.screens.addElement(Pica.chatWindow);
                // The new window becomes the last tab and is selected.
                Pica.tabCanvas.selectTab(Pica.tabCanvas.screens.size() - 1);
            } else {
                // If the last tab is not a ListPage, the message is logged but not added to the
                // window.
                if (Pica.tabCanvas.screens.lastElement() instanceof ListPage) {
                    Pica.tabCanvas.tapArmed = false;
                    // The timer is cancelled and the updater's task cleared before the queue
                    // rotates.
                    if (Pica.refreshTimer != null) {
                        Pica.refreshTimer.cancel();
                        Pica.refreshTimer = null;
                        if (Pica.chatWindow.updater != null) {
                            Pica.chatWindow.updater.task = null;
                        }
                    }
                    if (Pica.chatQueue.size() > 0) {
                        Pica.chatWindow.updater = (Updater) Pica.chatQueue.elementAt(0);
                        Pica.sortMode = Updater.currentMode;
                        if (Pica.chatWindow.updater.paused) {
                            Pica.chatWindow.updater.resume();
                        }
                        Pica.chatQueue.removeElementAt(0);
                        Pica.chatQueue.addElement(Pica.chatWindow.updater);
                    }
                    Pica.chatWindow.addItem(message);
                    Pica.chatWindow.addItem(new UrlLink());
                    Pica.chatWindow.layoutItems();
                    Pica.chatWindow.scrollOffset = Pica.chatWindow.contentHeight - ListPage.viewHeight;
                    if (Pica.chatWindow.scrollOffset <= 0) {
                        Pica.chatWindow.scrollOffset = 0;
                    }
                }
            }
            // The tab canvas is shown after every successful send.
            Pica.display.setCurrent(Pica.tabCanvas);
        } catch (Exception e){
            // A throw after the worker call still shows this alert, even though the message was
            // already sent and logged.
            Pica.showErrorAlert(Pica.messages[90], this);
        }
    }
}
