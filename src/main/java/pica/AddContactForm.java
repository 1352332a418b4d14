/*
 * Collects an email address, checks it, and then either opens a chat input screen for it (message
 * mode) or sends an add-contact request through Pica.worker while the progress screen runs. The
 * typed address becomes an account name: every '@' is replaced with '%', then '@' and
 * LoginForm.defaultDomain are appended. That account is used to search the contact list and is
 * what gets passed on. The form is its own command listener, so commandAction handles both OK and
 * Cancel.
 */
package pica;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class AddContactForm extends Form implements CommandListener {

    /**
     * Text of the alert used when the address is already listed, read from the shared
     * Pica.messages table when the form is built.
     */
    public String alreadyInContactsMessage = Pica.messages[11];
    public TextField emailField;
    /**
     * Set once in the constructor; when true, a valid address opens a chat input screen instead of
     * being added as a contact.
     */
    private boolean messageMode;
    /**
     * Result of the last contact-list lookup in commandAction, or null when the account was not
     * found.
     */
    public ListEntry contact = null;

    private Command okCommand;
    private Command cancelCommand;

    public AddContactForm(String title, boolean isMessageMode) {
        super(title);
        // Email-address field limited to 113 characters; its text is the only input commandAction
        // reads.
        emailField = new TextField("输入完整的电子邮件地址:", "", 113, TextField.EMAILADDR);
        append(emailField);
        messageMode = isMessageMode;
        initCommands();
    }

    private void initCommands() {
        okCommand = new Command("确定", Command.SCREEN, 1);
        cancelCommand = new Command("取消", Command.BACK, 0);
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            ContactGroup group = null;

            String rawInput = emailField.getString();
            String email = rawInput;
            rawInput = rawInput.replace('@', '%');
            String account = new StringBuffer(rawInput).append("@").append(LoginForm.defaultDomain).toString();
            String localPart = "";
            String domainPart = "";
            if (email.indexOf('@') >= 0) {
                localPart = email.substring(0, email.indexOf('@'));
                if (email.length() > localPart.length() + 1) {
                    domainPart = email.substring(email.indexOf('@') + 1);
                }
            }

            // Checks run in order: empty input, then the user's own login name, then format rules.
            // The format rules are a local part of 1 to 64 characters, a domain of 1 to 48, and a
            // '.' somewhere after the first character.
            if (email.length() == 0)
                Pica.showErrorAlert("请输入联系人的电子邮件地址", this);
            else if (Pica.loginScreen.userName.equals(email))
                if (messageMode)
                    Pica.showErrorAlert("您不能发送消息给自己", this);
                else
                    Pica.showErrorAlert("您不能将自己添加为联系人", this);
            else if (!Pica.isSafeText(email) || localPart.length() > 64 || domainPart.length() > 48
                    || localPart.length() == 0 || domainPart.length() <= 0 || email.indexOf(".") <= 0) {
                Pica.showErrorAlert("无效的电子邮件地址", this);
            } else {
                // The lookup uses the converted account, not the typed address.
                contact = Pica.contactList.findContact(account);

                if (messageMode) {
                    if (contact == null) {
                        // An unknown recipient gets a new ListEntry, not added to Pica.contactList
                        // here, whose label is the address shortened by TabCanvas.truncateText.
                        contact = new ListEntry(account, "", "", "", email, "", (byte) 4, (byte) 1);
                        contact.label = TabCanvas.truncateText(email, TabCanvas.ALIGN_END);
                        Pica.display.setCurrent(new ChatInputBox(new StringBuffer("发给：").append(email)
                                .toString(), account, null, this, contact));
                    } else {
                        // Rebuilds the same account string, and titles the chat with the existing
                        // contact's label instead of the raw address.
                        account = new StringBuffer(rawInput).append("@").append(LoginForm.defaultDomain)
                                .toString();
                        Pica.display.setCurrent(new ChatInputBox(new StringBuffer("发给：")
                                .append(contact.label).toString(), account, null, this, contact));
                    }

                } else if (contact == null || contact != null && Pica.contactList.groupOf(contact).type == 1
                        && contact.style == 1) {
                    // Only unknown contacts, or those whose group type is 1 with style 1,
                    // trigger an add request.
                    try {
                        Pica.worker.addContact(account);
                        // The current display is read before switching, so it still refers to this
                        // form.
                        Pica.progressScreen.setState(3, Pica.display.getCurrent());
                        Pica.display.setCurrent(Pica.progressScreen);
                        Pica.progressScreen.startAnimation();
                    } catch (Exception exception) {
                        // A failure while starting the request is reported over the main canvas
                        // rather than over this form.
                        Pica.showInfoAlert("加载联系人错误，请稍后再试！", 3000, Pica.tabCanvas);
                    }
                } else if ((group = Pica.contactList.groupOf(contact)) != null) {
                    // Groups 2 to 4 (online, offline, blocked), or group 1 with style 0, mean the
                    // contact is already listed.
                    if (group.type >= 2) {
                        Pica.showInfoAlert(alreadyInContactsMessage, 3000, this);
                    } else if (group.type == 1 && contact.style == 0) {
                        Pica.showInfoAlert(alreadyInContactsMessage, 3000, this);
                    }
                }
            }
        } else if (command == cancelCommand) {
            // Cancel always returns to the main canvas.
            Pica.display.setCurrent(Pica.tabCanvas);
        }
    }
}
