/*
 * Text entry screen for composing a chat message to one recipient account, optionally linked to a
 * contact entry and prefilled from an earlier message. Send updates the contact through Notifier
 * and hands the text to Pica.worker. It then records the message in Pica.messageLog and shows
 * Pica.messageCanvas scrolled to the end. Cancel returns to the screen that opened the box, and
 * the two insert commands open an emoticon picker or a phrase list that receive this box.
 */
package pica;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MessageComposeBox extends TextBox implements CommandListener {
    public String recipient;
    public ListEntry contact;
    /**
     * Screen shown again on Cancel, supplied by the caller.
     */
    private Displayable previousScreen;
    private Command sendCommand;
    private Command cancelCommand;
    private Command insertEmoticonCommand;
    private Command insertPhraseCommand;

    public MessageComposeBox(String title, String recipientAccount, ChatMessage prefilledMessage, Displayable prevScreen,
                             ListEntry contactEntry) {
        // Capacity of 256 is requested; getMaxSize is read afterwards because a MIDP
        // implementation may grant less.
        super(title, "", 256, TextField.ANY);
        int maxLength = getMaxSize();
        recipient = recipientAccount;
        previousScreen = prevScreen;
        contact = contactEntry;
        // Prefilled text longer than the capacity is cut, because setString rejects text over the
        // maximum size. With a maximum of 256, a 300-character message keeps its first 256
        // characters.
        setString(
                prefilledMessage == null
                        ? ""
                        : prefilledMessage.text.length() <= maxLength
                        ? prefilledMessage.text
                        : prefilledMessage.text.substring(0, maxLength));
        initCommands();
    }

    private void initCommands() {
        // The two insert commands share type SCREEN and are ordered by priority.
        sendCommand = new Command("发送", Command.OK, 2);
        cancelCommand = new Command("取消", Command.BACK, 0);
        addCommand(sendCommand);
        addCommand(cancelCommand);

        insertEmoticonCommand = new Command("插入图释", Command.SCREEN, 2);
        insertPhraseCommand = new Command("插入短语", Command.SCREEN, 3);
        addCommand(insertEmoticonCommand);
        addCommand(insertPhraseCommand);

        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Any exception here is swallowed and leaves the current screen unchanged, including one
        // thrown while building EmoticonPicker or PhraseList.
        try {
            if (command == sendCommand) {
                String text = getString();
                // Empty text is rejected before any status update or send.
                if (text.length() == 0) {
                    Pica.showErrorAlert("请输入信息", this);
                    return;
                }

                // Style 0 contacts are flagged only when contactState returns 2, keyed by
                // contact.key. Style 1 contacts are keyed by the recipient account.
                if (contact != null) {
                    int state;
                    if (contact.style == 0) {
                        state = ContactListScreen.contactState(contact);
                        if (state == 2)
                            Notifier.updateStatus(contact, contact.key, contact.iconIndex);
                    } else if (contact.style == 1) {
                        Notifier.updateStatus(contact, recipient, contact.iconIndex);
                    }
                }
                // Runs after the status update for every contact style, and also when contact is
                // null.
                sendMessage(text);
            } else if (command == cancelCommand) {
                Pica.display.setCurrent(previousScreen);
            } else if (command == insertEmoticonCommand) {
                Pica.display.setCurrent(new EmoticonPicker(this));
            } else if (command == insertPhraseCommand) {
                Pica.display.setCurrent(new PhraseList(this));
            }
        } catch (Exception ex) {
        } // errors are ignored
    }

    private void sendMessage(String text) {
        try {
            // Sent with type "chat". If this throws, nothing is logged and the user stays here
            // with an error alert.
            Pica.worker.sendMessage(recipient, text, "chat");
            // Only a send that did not throw reaches the log entry.
            ChatMessage msg = new ChatMessage(recipient, text, (byte) 1);
            Pica.messageLog.put(msg);
            // The message canvas is created once. Later sends reload its messages for this
            // contact's key, or for the recipient when no contact was given.
            if (Pica.messageCanvas == null)
                Pica.messageCanvas = new MessageCanvas(contact);
            else
                Pica.messageCanvas.messages = MessageCanvas.loadConversation(contact == null ? recipient : contact.key);
            // Scrolling after the reload keeps the newest messages in view.
            Pica.messageCanvas.scrollToBottom();
            Pica.display.setCurrent(Pica.messageCanvas);
        } catch (Exception exception) {
            Pica.showErrorAlert("对不起，您的信息未能发送成功", this);
        }
    }
}
