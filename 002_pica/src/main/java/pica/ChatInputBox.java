package pica;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * 聊天输入框类
 * 处理聊天输入和消息发送
 */
public final class ChatInputBox extends TextBox implements CommandListener {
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
    /** 绘图命令 */
    private Command drawCommand;
    /** ChatView实例 */
    ChatView screen;
    /** 打开时间 */
    long openTime;

    /**
     * 构造方法
     * @param title 标题
     * @param peerId 对方ID
     * @param message 消息对象
     * @param previousScreen 前一个显示屏
     * @param screen ChatView实例
     */
    public ChatInputBox(String title, String peerId, ChatMessage message, Displayable previousScreen, ChatView screen) {
        // The implementation may grant less than the 256 asked for, so getMaxSize is read back
        // before setting text.
        super(title, "", 256, 0);
        int maxLength = getMaxSize();
        this.peerId = peerId;
        this.previousScreen = previousScreen;
        this.screen = screen;
        
        // Text is cut to the granted size, since setString rejects longer text. A null message
        // starts empty.
        setString(message == null ? "" : message.text.length() <= maxLength ? message.text : message.text.substring(0, maxLength));
        this.openTime = System.currentTimeMillis();
        
        initCommands();
    }

    /**
     * 初始化命令
     */
    private void initCommands() {
        sendCommand = new Command(Pica.strings[86], Command.OK, 2);
        backCommand = new Command(Pica.strings[1], Command.BACK, 0);
        emoticonCommand = new Command(Pica.strings[87], Command.SCREEN, 2);
        drawCommand = new Command(Pica.strings[88], Command.SCREEN, 3);
        
        addCommand(sendCommand);
        addCommand(backCommand);
        addCommand(emoticonCommand);
        addCommand(drawCommand);
        
        setCommandListener(this);
    }

    /**
     * 命令处理
     * @param c 命令
     * @param d 显示对象
     */
    public final void commandAction(Command c, Displayable d) {
        try {
            // Commands arriving within 300 ms of construction are ignored, including Send.
            if (System.currentTimeMillis() - openTime > 300L) {
                if (c == sendCommand) {
                    String text;
                    if ((text = getString()).length() == 0) {
                        Pica.showAlert(Pica.strings[89], this);
                    } else {
                        if (screen != null) {
                            int result;
                            // In mode 0, status 2 starts a conversation before sending, and 3 or 4
                            // show an alert and do not send. Any other status sends without
                            // starting one.
                            if (screen.mode == 0) {
                                if ((result = MessageSender.checkStatus(screen)) == 2) {
                                    Conversation.start(screen, screen.userId, screen.channel);
                                }
                                else if (result == 3) {
                                    Pica.showTimedAlert(Pica.strings[8], 3000, this);
                                    return;
                                }
                                else if (result == 4) {
                                    Pica.showTimedAlert(Pica.strings[9], 3000, this);
                                    return;
                                }
                            }
                            else if (screen.mode == 1) {
                                Conversation.start(screen, peerId, screen.channel);
                            }
                        }
                        // With a null screen, or a mode other than 0 or 1, the text is sent with
                        // no conversation started.
                        sendMessage(text);
                    }
                } else if (c == backCommand) {
                    Pica.display.setCurrent(previousScreen);
                } else if (c == emoticonCommand) {
                    Pica.emoticonScreen = new EmoticonScreen(this);
                    Pica.display.setCurrent(Pica.emoticonScreen);
                } else if (c == drawCommand) {
                    Pica.drawScreen = new DrawScreen(this);
                    Pica.display.setCurrent(Pica.drawScreen);
                }
            }
        } catch (Exception e){
            // Exceptions here are dropped without any message to the user.
            return;
        }
    }

    /**
     * 发送消息
     * @param formatMessage 格式化后的消息
     */
    private void sendMessage(String formatMessage) {
        try {
            // The message is logged only after sendChat returns. If it throws, nothing is logged
            // and the alert below is shown.
            Pica.connection.sendChat(peerId, formatMessage, "chat");
            ChatMessage message = new ChatMessage(this.peerId, formatMessage, (byte) 1, "");
            Pica.messageLog.append(message);
            
            if (Pica.chatPanel == null) {
                Pica.chatPanel = new ItemMenu(this.screen);
                // The head of contactQueue is taken and moved to the tail, so each send rotates
                // the queue by one.
                if (Pica.contactQueue.size() > 0) {
                    Pica.chatPanel.contact = (Contact) Pica.contactQueue.elementAt(0);
                    Pica.contactState = Contact.state;
                    if (Pica.chatPanel.contact.needsReset) {
                        Pica.chatPanel.contact.reset();
                    }
                    Pica.contactQueue.removeElementAt(0);
                    Pica.contactQueue.addElement(Pica.chatPanel.contact);
                }
                Pica.chatPanel.addEntry(message);
                Pica.chatPanel.addEntry(new TimeStamp());
                Pica.chatPanel.layout();
                // This scrolls to the bottom: content 500 high with 300 visible gives 200, and
                // content shorter than the view clamps to 0. layout must run first so
                // contentHeight is current.
                Pica.chatPanel.scrollOffset = Pica.chatPanel.contentHeight - ItemMenu.visibleHeight;
                if (Pica.chatPanel.scrollOffset <= 0) {
                    Pica.chatPanel.scrollOffset = 0;
                }
                Pica.canvas.screens.addElement(Pica.chatPanel);
                Pica.canvas.switchTo(Pica.canvas.screens.size() - 1);
            } else {
                // The panel is only updated when it is the top screen. Otherwise the message is
                // logged but not shown in the panel.
                if (Pica.canvas.screens.lastElement() instanceof ItemMenu) {
                    Pica.canvas.popupVisible = false;
                    if (Pica.timer != null) {
                        Pica.timer.cancel();
                        Pica.timer = null;
                        if (Pica.chatPanel.contact != null) {
                            Pica.chatPanel.contact.task = null;
                        }
                    }
                    if (Pica.contactQueue.size() > 0) {
                        Pica.chatPanel.contact = (Contact) Pica.contactQueue.elementAt(0);
                        Pica.contactState = Contact.state;
                        if (Pica.chatPanel.contact.needsReset) {
                            Pica.chatPanel.contact.reset();
                        }
                        Pica.contactQueue.removeElementAt(0);
                        Pica.contactQueue.addElement(Pica.chatPanel.contact);
                    }
                    Pica.chatPanel.addEntry(message);
                    Pica.chatPanel.addEntry(new TimeStamp());
                    Pica.chatPanel.layout();
                    Pica.chatPanel.scrollOffset = Pica.chatPanel.contentHeight - ItemMenu.visibleHeight;
                    if (Pica.chatPanel.scrollOffset <= 0) {
                        Pica.chatPanel.scrollOffset = 0;
                    }
                }
            }
            // The canvas is shown after a send on every path, whether or not the panel changed.
            Pica.display.setCurrent(Pica.canvas);
        } catch (Exception e){
            Pica.showAlert(Pica.strings[90], this);
        }
    }
}
