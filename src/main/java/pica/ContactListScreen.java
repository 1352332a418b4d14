/*
 * Presents the roster as four fixed contact groups plus an optional banner row, and turns list
 * selection and menu commands into roster actions. Each contact's group comes from its iconIndex
 * and chatting flag, so contactState, groupOf and commandSet must agree. Presence changes go
 * through updateContact or applyPresence, which take the contact out of its group, rewrite its
 * fields and re-add it through setActive. prepareLayout and paint then walk the same row numbering
 * to set target and itemCount, and to draw the rows and the scrollbar. Block, unblock and delete
 * first store pendingId and show a confirmation; the matching confirm command sends the roster
 * change through Pica.worker behind the progress screen.
 */
package pica;

import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Contact list screen
 */
public final class ContactListScreen extends ListView implements Runnable {
    /**
     * Each group's byte type equals the contactState value that groupOf maps to it, so a contact's
     * state and its group's type always match.
     */
    public ContactGroup chatGroup = null;
    public ContactGroup onlineGroup = null;
    private ContactGroup offlineGroup = null;
    private ContactGroup blockedGroup = null;

    /**
     * onFocusCommand, openItemCommand and viewCommand are never assigned here, so they stay null.
     */
    private Command statusCommand, addContactCommand, helpCommand, settingsCommand, logoutConfirmCommand, logoutDeclineCommand, exitCommand, deleteConfirmCommand, deleteDeclineCommand, blockConfirmCommand, blockDeclineCommand, removeConfirmCommand, removeDeclineCommand, unblockConfirmCommand, unblockDeclineCommand, exitConfirmCommand, exitDeclineCommand, sendToCommand, logoutCommand, detailsCommand, blockCommand, endChatCommand, unblockCommand, deleteCommand, openChatCommand, onFocusCommand, openItemCommand, viewCommand;

    /**
     * Key of the contact awaiting a confirmed action. confirmBlock, confirmUnblock and
     * confirmDelete set it, and blockContact, unblockContact, removeContact and removeAndBlock
     * read it, so a confirmation must be shown before its confirm command can act on the right
     * contact.
     */
    private String pendingId;

    /**
     * Built once, when the screen is constructed, from fixed entries of the message table, so
     * showHelp always shows the text that was loaded at that time.
     */
    String helpText = "Windows Live Messenger  \n" + Pica.messages[129] + "\n" + Pica.messages[130] + "\n" + Pica.messages[131] + "\n" + Pica.messages[132] + "\n" + Pica.messages[133] + "\n" + Pica.messages[134] + "\n" + Pica.messages[153] + "\n";
    /** The roster-footer ad row (kind 9/16/17/18) that AdLoader put in the list, or null. */
    public ContactGroup banner = null;

    /**
     * Pixel height of the banner icon, recorded by addBanner.
     */
    int bannerHeight;
    /**
     * Number of rows the banner occupies in the scroll arithmetic. With no banner it stays 1, so
     * the expression itemCount - 1 + bannerRows reduces to itemCount.
     */
    int bannerRows = 1;

    /**
     * A static initializer runs once, when the class is initialised, so later changes to
     * Pica.screenHeight or headerHeight do not update this value.
     */
    public static int visibleHeight = Pica.screenHeight - ListView.headerHeight;

    /**
     * The order the groups are added fixes their indexes; hasChats relies on chatGroup
     * being item 0. Any exception here is swallowed and leaves the remaining groups null.
     */
    public ContactListScreen() {
        // The whole screen height is passed to the ListView constructor.
        super(Pica.screenHeight);
        try {
            // The byte types 1 to 4 are the values contactState returns, and commandSet, paint and
            // applyPresence compare group types against them.
            chatGroup = new ContactGroup(ContactGroup.CHATTING_NAME, (byte) 1);
            onlineGroup = new ContactGroup(ContactGroup.ONLINE_NAME, (byte) 2);
            offlineGroup = new ContactGroup(ContactGroup.OFFLINE_NAME, (byte) 3);
            blockedGroup = new ContactGroup(ContactGroup.BLOCKED_NAME, (byte) 4);

            // The insertion order fixes the indexes: 0 chat, 1 online, 2 offline, 3 blocked. A
            // banner added later comes after these.
            addItem(chatGroup);
            addItem(onlineGroup);
            addItem(offlineGroup);
            addItem(blockedGroup);
        } catch (Exception ex) {
        }

        // In each confirm/decline pair the confirm is a SCREEN command and the decline is a BACK
        // command, so the device can place decline on its back key.
        logoutConfirmCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
        logoutDeclineCommand = new Command(Pica.messages[1], Command.BACK, 0);

        deleteConfirmCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
        deleteDeclineCommand = new Command(Pica.messages[1], Command.BACK, 0);

        blockConfirmCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
        blockDeclineCommand = new Command(Pica.messages[1], Command.BACK, 0);

        removeConfirmCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
        removeDeclineCommand = new Command(Pica.messages[1], Command.BACK, 0);

        unblockConfirmCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
        unblockDeclineCommand = new Command(Pica.messages[1], Command.BACK, 0);

        exitConfirmCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
        exitDeclineCommand = new Command(Pica.messages[1], Command.BACK, 0);

        // In MIDP a lower priority number means a more important command, so these values order
        // the general menu from status (2) to help (10).
        statusCommand = new Command(Pica.messages[113], Command.SCREEN, 2);
        addContactCommand = new Command(Pica.messages[57], Command.SCREEN, 3);
        settingsCommand = new Command(Pica.messages[109], Command.SCREEN, 4);
        sendToCommand = new Command(Pica.messages[135], Command.SCREEN, 5);
        logoutCommand = new Command(Pica.messages[60], Command.SCREEN, 7);
        helpCommand = new Command(Pica.messages[136], Command.SCREEN, 10);
        exitCommand = new Command(Pica.messages[31], Command.BACK, 0);
        // endChatCommand and openChatCommand have priority 0, which puts them ahead of the other
        // contact commands in the menu.
        endChatCommand = new Command(Pica.messages[138], Command.SCREEN, 0);
        detailsCommand = new Command(Pica.messages[139], Command.SCREEN, 1);
        blockCommand = new Command(Pica.messages[55], Command.SCREEN, 6);
        unblockCommand = new Command(Pica.messages[56], Command.SCREEN, 6);
        deleteCommand = new Command(Pica.messages[58], Command.SCREEN, 5);
        openChatCommand = new Command(Pica.messages[91], Command.SCREEN, 0);

    }

    /**
     * bannerRows is the icon height in rows, rounded up. For example, a 50-pixel icon with
     * 20-pixel rows gives 3, and a 40-pixel icon gives 2.
     */
    public final void addBanner(ContactGroup group) {

        // The banner is a ContactGroup, so the ContactGroup casts in prepareLayout, paint and
        // findContact also accept it. Because it is added after the four fixed groups, it is the
        // last top-level row.
        addItem(group);
        // An icon height that is an exact multiple of rowHeight needs no extra row. Any remainder
        // adds one more row.
        bannerHeight = group.icon.getHeight();
        if (bannerHeight % Pica.rowHeight != 0) {
            bannerRows = (bannerHeight / Pica.rowHeight) + 1;
        } else {
            bannerRows = (bannerHeight / Pica.rowHeight);
        }
    }

    /**
     * Resets bannerRows to 1 so that the scroll totals again count only itemCount rows.
     */
    public final void removeBanner(ContactGroup group) {
        removeItem(group);
        bannerRows = 1;
    }

    /**
     * Assumes every top-level item is a ContactGroup holding ListEntry items; any other type throws
     * ClassCastException.
     */
    public final ListEntry findContact(String id) {

        // Groups are searched in list order, chat group first, and the first entry whose
        // equals(id) is true is returned. A contact present in two groups is therefore found in
        // the earlier group.
        ContactGroup group = null;

        ListEntry contact = null;

        int i;

        for (int index = 0; index < size(); index++) {
            group = (ContactGroup) getItem(index);
            SortedItemList items = group.items;
            for (i = 0; i < items.size(); i++) {
                contact = (ListEntry) items.getItem(i);

                if (contact.equals(id)) {
                    return contact;
                }
            }
        }
        // Null when no entry in any group matches, and also when the list has no groups.
        return null;
    }

    /**
     * Returns null when contactState gives 0, for example for a non-chatting contact whose
     * iconIndex is 2 or 3. Callers that pass the result to addToGroup or read its type need a
     * non-null group.
     */
    public final ContactGroup groupOf(ListEntry contact) {
        int state = contactState(contact);
        ContactGroup group = null;

        if (state == 1) {
            group = chatGroup;
        } else if (state == 2) {
            group = onlineGroup;
        } else if (state == 3) {
            group = offlineGroup;
        } else if (state == 4) {
            group = blockedGroup;
        }
        return group;
    }

    /**
     * The rules are checked in order and the first match wins. Example: iconIndex 7 with chatting
     * true gives 1, because the chatting test comes first. iconIndex 5 with chatting false gives
     * 2, iconIndex 9 gives 3 and iconIndex 8 gives 4.
     */
    public static int contactState(ListEntry contact) {
        int state = 0;

        if (contact.iconIndex == 1 || contact.iconIndex == 0 || contact.chatting == true) {
            state = 1;
        } else if ((contact.iconIndex == 4 && contact.chatting == false) || (contact.iconIndex == 6 && contact.chatting == false) || (contact.iconIndex == 5 && contact.chatting == false)) {
            state = 2;
        } else if ((contact.iconIndex == 7 && contact.chatting == false) || (contact.iconIndex == 9 && contact.chatting == false)) {
            state = 3;
        } else if (contact.iconIndex == 8 && contact.chatting == false) {
            state = 4;
        }

        return state;
    }

    /**
     * A type of "normal" or null gives status 7, and any other type gives 8. contactState
     * therefore puts the entry in the offline group (state 3) or the blocked group (state 4),
     * unless it is chatting.
     */
    public final void updateContact(String id, String nickname, String uid, String type) {
        try {

            int status;

            if (type == null) {
                type = "";
                // A null type becomes the empty string before it is stored, so ListEntry never
                // receives null here.
                status = 7;
            } else {

                if (type.equals("normal")) {
                    status = 7;

                } else {
                    status = 8;
                }
            }

            // With the chat group empty, no lookup is done and a new ListEntry is always added.
            if (hasChats() <= 0) {

                // The new entry starts with presence type "unavailable" and its label is the
                // nickname truncated to fit the row.
                ListEntry contact = new ListEntry(id, "unavailable", "", nickname, uid, "", type, (byte) status, (byte) 0);

                contact.label = TabCanvas.truncateText(nickname, TabCanvas.ALIGN_END);
                ContactGroup group = groupOf(contact);
                addToGroup(contact, group);

            } else {
                // When the chat group has entries, the global list is searched first. An entry
                // already present is moved through applyPresence, which keeps its chatting flag
                // and takes it out of its current group, so no duplicate is created.
                ListEntry contact = Pica.contactList.findContact(id);

                if (contact != null) { // already on the list
                    // show and statusText are passed as null and status is 7 or 8. A status of
                    // zero or more is used as given, so applyPresence does not derive it from
                    // strings.
                    applyPresence(contact, "unavailable", null, null, contact.extra, (byte) status, nickname);
                } else {
                    contact = new ListEntry(id, "unavailable", "", nickname, uid, "", type, (byte) status, (byte) 0);

                    contact.label = TabCanvas.truncateText(nickname, TabCanvas.ALIGN_END);

                    ContactGroup group = groupOf(contact);
                    addToGroup(contact, group);

                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Returns which command set fits the current selection. It is 8 for the banner kinds 18, 9, 16
     * and 17. It is 5 for an expanded group and 6 for a collapsed one. For a contact it is the
     * same value contactState gives. It is 0 when nothing is selected. Sets 0 and 8 match no
     * branch in switchCommands, so they add only the common commands.
     */
    public final int commandSet() {
        // The contact branch below repeats contactState's tests. Any change to the grouping rules
        // must be made in both places, or the menu will not match the group the contact is in.
        int set = 0;

        if (target instanceof ContactGroup) {

            if (((ContactGroup) target).type == 18
                    || ((ContactGroup) target).type == 9
                    || ((ContactGroup) target).type == 16
                    || ((ContactGroup) target).type == 17) {
                set = 8;
            } else {
                if (((ContactGroup) target).expanded) {
                    set = 5;
                } else {
                    set = 6;
                }
            }

        } else if (target instanceof ListEntry) {
            ListEntry contact = (ListEntry) target;

            if (contact.iconIndex == 1 || contact.iconIndex == 0 || contact.chatting == true) {
                set = 1;
            } else if ((contact.iconIndex == 4 && contact.chatting == false) || (contact.iconIndex == 6 && contact.chatting == false) || (contact.iconIndex == 5 && contact.chatting == false)) {
                set = 2;
            } else if ((contact.iconIndex == 7 && contact.chatting == false) || (contact.iconIndex == 9 && contact.chatting == false)) {
                set = 3;
            } else if (contact.iconIndex == 8 && contact.chatting == false) {
                set = 4;
            }
        }

        return set;

    }

    /**
     * Only the selection-specific commands are swapped. The general commands added by addCommands
     * stay in place. Example: moving from an online contact (2) to a collapsed group (6) removes
     * open chat, details, block and delete, then adds send to.
     */
    public final void switchCommands(TabCanvas c, int last, int current) {

        // Sets 5 and 6 differ only in the group's expanded flag, so both carry the single
        // sendToCommand.
        if (last == 6) {
            c.removeCommand(sendToCommand);
        } else if (last == 5) {
            c.removeCommand(sendToCommand);
        } else if (last == 1) {
            c.removeCommand(openChatCommand);
            c.removeCommand(endChatCommand);
            c.removeCommand(detailsCommand);
        } else if (last == 2) {
            c.removeCommand(openChatCommand);
            c.removeCommand(detailsCommand);
            c.removeCommand(blockCommand);
            c.removeCommand(deleteCommand);
        } else if (last == 3) {
            c.removeCommand(detailsCommand);
            c.removeCommand(blockCommand);
            c.removeCommand(deleteCommand);
        } else if (last == 4) {
            c.removeCommand(deleteCommand);
            c.removeCommand(detailsCommand);
            c.removeCommand(unblockCommand);
        }

        if (current == 6) {
            c.addCommand(sendToCommand);
        } else if (current == 5) {
            c.addCommand(sendToCommand);
        } else if (current == 1) {
            c.addCommand(openChatCommand);
            c.addCommand(endChatCommand);
            c.addCommand(detailsCommand);
        } else if (current == 2) {
            c.addCommand(openChatCommand);
            c.addCommand(detailsCommand);
            c.addCommand(blockCommand);
            c.addCommand(deleteCommand);
        } else if (current == 3) {
            c.addCommand(detailsCommand);
            c.addCommand(blockCommand);
            c.addCommand(deleteCommand);
        } else if (current == 4) {
            c.addCommand(deleteCommand);
            c.addCommand(detailsCommand);
            c.addCommand(unblockCommand);
        }

        // Registers the canvas again as its own command listener after the set has changed.
        c.setCommandListener(c);
    }

    /**
     * Dispatch is by object identity. Several commands share the same label (Pica.messages[0]
     * and [1]), so each field must keep its own Command instance.
     */
    public final void onCommand(Command command) {

        // statusCommand passes Pica.tabCanvas to SettingsForm, but settingsCommand uses the
        // no-argument constructor, so the two forms are built differently.
        if (command == statusCommand) {
            Pica.display.setCurrent(new SettingsForm(Pica.tabCanvas));
        } else if (command == unblockCommand) {
            confirmUnblock();
        } else if (command == unblockConfirmCommand) {

            unblockContact();

        } else if (command == unblockDeclineCommand) {

            Pica.display.setCurrent(Pica.tabCanvas);

        } else if (command == removeConfirmCommand) {
            removeAndBlock();
        } else if (command == removeDeclineCommand) {
            Pica.display.setCurrent(Pica.tabCanvas);
        } else if (command == endChatCommand) {
            endChat();
        } else if (command == sendToCommand) {
            // When Pica.presence is 9, an info alert shows for 3000 ms instead of the add form.
            // openChat tests the same value for contacts that are not chatting.
            if (Pica.presence == 9) {
                Pica.showInfoAlert(Pica.messages[94], 3000, Pica.tabCanvas);
            } else {
                Pica.display.setCurrent(new AddContactForm(Pica.messages[140], true));
            }
        } else if (command == detailsCommand) {
            showDetails();
        } else if (command == deleteCommand) {
            confirmDelete();
        } else if (command == deleteConfirmCommand) {
            // The alert's option choice decides the action: selected removes the contact and
            // blocks it in one rmblk request, unselected only removes it. The status-8 form from
            // confirmDelete shows no option, so isOptionSelected decides there too.
            if (AlertForm.isOptionSelected()) {
                removeAndBlock();
            } else {
                removeContact();
            }
        } else if (command == deleteDeclineCommand) {
            Pica.display.setCurrent(Pica.tabCanvas);
        } else if (command == blockCommand) {

            confirmBlock();

        } else if (command == blockConfirmCommand) {

            blockContact();

        } else if (command == blockDeclineCommand) {
            Pica.display.setCurrent(Pica.tabCanvas);
        } else if (command == addContactCommand) {
            Pica.display.setCurrent(new AddContactForm(Pica.messages[57], false));
        } else if (command == helpCommand) {
            showHelp();
        } else if (command == settingsCommand) {
            Pica.display.setCurrent(new SettingsForm());
        } else if (command == logoutCommand) {
            // The progress screen is prepared before the confirmation is shown, so a later
            // logout(false) uses this preparation.
            Pica.progressScreen.setState(6, Pica.display.getCurrent());
            // The confirmation is only shown while the chat group has entries. With no chats,
            // logout starts at once.
            if (chatGroup.items.size() > 0) {
                ListView.showForm(Pica.messages[35], Pica.messages[141], logoutConfirmCommand, logoutDeclineCommand);
            } else {
                logout(false);
            }
        } else if (command == logoutConfirmCommand) {
            logout(false);
        } else if (command == logoutDeclineCommand) {
            Pica.display.setCurrent(Pica.tabCanvas);
        } else if (command == exitCommand) {
            // The progress state is set before the confirmation appears, so exitConfirmCommand can
            // call logout(true) directly.
            Pica.progressScreen.setState(8, Pica.display.getCurrent());
            confirmExit();
        } else if (command == exitConfirmCommand) {
            logout(true);
        } else if (command == exitDeclineCommand) {
            Pica.display.setCurrent(Pica.tabCanvas);
        } else if (command == onFocusCommand) {
            activateSelected();
        } else if (command == openItemCommand) {
            activateSelected();
        } else if (command == openChatCommand) {
            openChat();
        } else if (command == viewCommand) {
            activateSelected();
        }

    }

    /**
     * marked makes the next setActive force chatting to false. Contacts of style 0 are
     * reclassified from their own current presence. Contacts of style 1 are dropped from their
     * group entirely.
     */
    private void endChat() {
        // target must be a ListEntry here. endChatCommand is only added for command set 1, which
        // commandSet gives only for a contact.
        ListEntry contact = (ListEntry) target;

        // Clearing unread matters because setActive would otherwise force chatting back to true.
        // marked then makes setActive force it to false.
        contact.unread = false;
        contact.marked = true;

        if (contact.style == 0) {

            // applyPresence is called with the contact's own current values, so only its group
            // changes. A non-negative iconIndex is used as the status without being derived again.
            applyPresence(contact, contact.type, contact.show, contact.detail, contact.extra, contact.iconIndex, contact.nickname);
        } else if (contact.style == 1) {

            // Style-1 contacts are removed without being re-added anywhere, so they leave the
            // roster entirely.
            removeFromGroup(contact);

            // Recomputes target and itemCount. If the removed row was selected, target can now be
            // a group, so the contact menu is swapped for the group menu.
            prepareLayout();

            if (target instanceof ContactGroup) {

                removeCommands(Pica.tabCanvas, 1);

                if (((ContactGroup) target).expanded) {
                    addCommands(Pica.tabCanvas, 5);
                } else {
                    addCommands(Pica.tabCanvas, 6);
                }
            }
        }
    }

    private void removeAndBlock() {
        try {

            // State 5 is set here, unlike blockContact and unblockContact, which rely on the state
            // set earlier by their confirm method.
            Pica.progressScreen.setState(5, Pica.display.getCurrent());

            // The request goes to the worker first. The progress screen is then shown, and its
            // animation runs while the worker handles the request.
            Pica.worker.modifyRosterItem(pendingId, "rmblk");

            Pica.display.setCurrent(Pica.progressScreen);
            Pica.progressScreen.startAnimation();
        } catch (Exception ex) {
        }
    }

    private void unblockContact() {

        try {

            // No progress state is set here. The state 2 recorded by confirmUnblock is the one in
            // effect when the progress screen is shown.
            Pica.worker.modifyRosterItem(pendingId, "unblock");
            Pica.display.setCurrent(Pica.progressScreen);
            Pica.progressScreen.startAnimation();
        } catch (Exception ex) {
        }
    }

    /**
     * this asks the user if they want to allow the blocked contact
     */
    private void confirmUnblock() {
        // The progress state is recorded before the null check, so it changes even when no contact
        // is selected.
        Pica.progressScreen.setState(2, Pica.display.getCurrent());

        ListEntry contact;
        contact = (ListEntry) target;

        if (contact == null) {
            return;
        }

        // Builds the user's own roster key. '@' in the login name becomes '%' and the default
        // domain is appended, so "a@b" becomes "a%b@" + defaultDomain. An entry with that key is
        // the user's own, and acting on it is refused with an error alert.
        String eMail = Pica.loginScreen.userName.replace('@', '%') + "@" + LoginForm.defaultDomain;

        if (contact.key.equals(eMail)) {
            Pica.showErrorAlert(Pica.messages[158], Pica.tabCanvas);
        } else {
            String warningText;

            warningText = Pica.messages[97];
            pendingId = ((ListEntry) target).key;
            ListView.showForm(Pica.messages[35], warningText, unblockConfirmCommand, unblockDeclineCommand);
        }
    }

    private void confirmBlock() {
        // State 1 is recorded here and later used when blockContact shows the progress screen.
        Pica.progressScreen.setState(1, Pica.display.getCurrent());

        ListEntry contact;
        contact = (ListEntry) target;

        if (contact == null) {
            return;
        }

        String eMail = Pica.loginScreen.userName.replace('@', '%') + "@" + LoginForm.defaultDomain;

        if (contact.key.equals(eMail)) {
            Pica.showErrorAlert(Pica.messages[157], Pica.tabCanvas);
        } else {
            String warningText;

            warningText = Pica.messages[142];
            pendingId = ((ListEntry) target).key;
            ListView.showForm(Pica.messages[35], warningText, blockConfirmCommand, blockDeclineCommand);
        }
    }

    private void blockContact() {
        try {

            // pendingId is the key that confirmBlock stored when it showed the confirmation.
            Pica.worker.modifyRosterItem(pendingId, "block");

            Pica.display.setCurrent(Pica.progressScreen);
            Pica.progressScreen.startAnimation();
        } catch (Exception ex) {
        }
    }

    private void confirmDelete() {

        // Groups and banner rows cannot be deleted, so the delete command does nothing on them.
        if (target instanceof ContactGroup) {
            return;
        }

        ListEntry contact;
        contact = (ListEntry) target;

        if (contact == null) {
            return;
        }

        String eMail = Pica.loginScreen.userName.replace('@', '%') + "@" + LoginForm.defaultDomain;

        if (contact.key.equals(eMail)) {
            Pica.showErrorAlert(Pica.messages[155], Pica.tabCanvas);
        } else {
            String warningText;

            // pendingId is stored before either form is shown, so both the removeContact and
            // removeAndBlock paths use this contact.
            pendingId = ((ListEntry) target).key;

            // Status 8 gets a single combined message. Other statuses get the alert with an extra
            // option, which the deleteConfirmCommand handler reads to choose between removing with
            // a block and removing alone.
            if (contact.iconIndex == 8) {

                warningText = Pica.messages[143] + "\n" + Pica.messages[145];
                ListView.showForm(Pica.messages[35], warningText, deleteConfirmCommand, deleteDeclineCommand);
            } else {

                ListView.showDetailForm(Pica.messages[35], Pica.messages[143], Pica.messages[144], Pica.messages[145], deleteConfirmCommand, deleteDeclineCommand);
            }
        }
    }

    private void removeContact() {
        try {
            // State 4 is recorded for a plain removal. The combined removal uses state 5 in
            // removeAndBlock.
            Pica.progressScreen.setState(4, Pica.display.getCurrent());

            Pica.worker.modifyRosterItem(pendingId, "remove");

            Pica.display.setCurrent(Pica.progressScreen);
            Pica.progressScreen.startAnimation();
        } catch (Exception ex) {
        }
    }

    private void showDetails() {

        // Group rows have no details, so the command does nothing on them.
        if (target instanceof ContactGroup) {
            return;
        }

        ListEntry contact;
        contact = (ListEntry) target;

        if (contact == null) {
            return;
        }

        String presenceStatus = "";

        // Status values without a case here, for example 0, 1 or 2, leave the presence line empty.
        switch (contact.iconIndex) {
            case 4:
                presenceStatus = Pica.messages[115];
                break;
            case 5:
                presenceStatus = Pica.messages[116];
                break;
            case 6:
                presenceStatus = Pica.messages[117];
                break;
            case 7:
                presenceStatus = Pica.messages[17];
                break;
            case 8:
                presenceStatus = Pica.messages[18];
                break;
            case 9:
                presenceStatus = Pica.messages[118];
                break;
            default:
                break;
        }

        // For style 1 the presence line is blanked regardless of status.
        if (contact.style == 1) {
            presenceStatus = " ";
        }

        String nickname = null;

        // The same rule as in applyPresence applies: statuses 7 and 8 show the nickname, and every
        // other status shows detail.
        if (contact.iconIndex == 7 || contact.iconIndex == 8) {
            nickname = contact.nickname;
        } else {
            nickname = contact.detail;
        }

        // The shown address is the part of the key before the first '@', with '%' turned back into
        // '@'. For example "a%b@x" shows as "a@b". A key without '@' makes substring(0, -1) throw
        // StringIndexOutOfBoundsException.
        Pica.showDialog(Pica.messages[139], Pica.messages[146] + contact.key.substring(0, contact.key.indexOf('@')).replace('%', '@') + "\n"
                + Pica.messages[147] + nickname + "\n" + Pica.messages[148] + presenceStatus, Pica.tabCanvas);

    }

    /**
     * Shows the help text.
     */
    public final void showHelp() {
        // The dialog returns to Pica.tabCanvas when dismissed.
        Pica.showDialog(Pica.messages[136], helpText, Pica.tabCanvas);
    }

    /**
     * exit sets Pica.presence to 16 (exit); otherwise it is 7 (log out) and Pica.userCancelled is
     * set. Both paths disconnect behind the progress screen.
     */
    public static void logout(boolean exit) {
        try {

            if (exit == true) {

                Pica.presence = 16;

            } else {

                Pica.presence = 7;
                Pica.userCancelled = true;

            }

            // The progress screen is shown and animated before the worker's logout call.
            // Afterwards it is made current again, and its animation is restarted only if it is
            // not already running, so both hold whatever the worker call did meanwhile.
            Pica.display.setCurrent(Pica.progressScreen);
            Pica.progressScreen.startAnimation();
            Pica.worker.logoutMsn();
            Pica.display.setCurrent(Pica.progressScreen);
            if (!Pica.progressScreen.running) {
                Pica.progressScreen.startAnimation();

            }

        } catch (Exception ex) {
        }
    }

    private void confirmExit() {

        // Two different messages are used, depending on whether any chats are open. Both forms are
        // answered by the same exit command pair.
        if (chatGroup.items.size() > 0) {
            ListView.showForm(Pica.messages[35], Pica.messages[149], exitConfirmCommand, exitDeclineCommand);
        } else {
            ListView.showForm(Pica.messages[35], Pica.messages[150], exitConfirmCommand, exitDeclineCommand);
        }
    }

    /**
     * Chat is refused for inactive contacts with status 7 or 8, for inactive contacts while
     * Pica.presence is 9, and for one's own id.
     */
    private void openChat() {
        // target must be a ListEntry. The command comes from contact command sets 1 and 2, and
        // activateSelected checks the type first.
        final ListEntry contact = (ListEntry) target;

        if (contact == null) {
            return;
        }

        if (contact.iconIndex == 7 && contact.chatting == false) {
            Pica.showInfoAlert(Pica.messages[8], 3000, Pica.tabCanvas);
            return;
        }

        if (contact.iconIndex == 8 && contact.chatting == false) {
            Pica.showInfoAlert(Pica.messages[9], 3000, Pica.tabCanvas);
            return;
        }

        if (Pica.presence == 9 && contact.chatting == false) {
            Pica.showInfoAlert(Pica.messages[151], 3000, Pica.tabCanvas);
            return;
        }

        String eMail = Pica.loginScreen.userName.replace('@', '%') + "@" + LoginForm.defaultDomain;

        if (contact.key.equals(eMail)) {
            Pica.showErrorAlert(Pica.messages[156], Pica.tabCanvas);
            return;
        }

        // Opening the chat clears the unread mark. Because setActive reads unread, this affects
        // the contact's next reclassification.
        if (contact.unread) {
            contact.unread = false;
        }

        // Only one chat page is kept in Pica.chatWindow. Any previous page is cleared and
        // replaced, not stacked.
        if (Pica.chatWindow != null) {
            Pica.chatWindow.clear();
            Pica.chatWindow = null;

        }

        Pica.chatWindow = new ListPage(contact);

        // move any queued chat rows to listpage also

        for (int i = 0; i < Pica.messageLog.size(); i++) {
            ChatMessage message = Pica.messageLog.get(i);

            if (message != null && message.type == 1) {
                if (message.sender.indexOf(contact.key) >= 0) {
                    Pica.chatWindow.appendItem(message);
                    Pica.chatWindow.appendItem(new UrlLink());

                }
            } else if (message != null && message.sender.indexOf(contact.key) >= 0) {
                Pica.chatWindow.appendItem(message);
                Pica.chatWindow.appendItem(new UrlLink());
                Pica.messageLog.releaseItem(message);

            }
        }

        // Rows are laid out once, after every queued message has been appended.
        Pica.chatWindow.layoutItems();

        // A ListPage already in the last tab is reused rather than a second tab being added.
        // Pica.chatWindow has been replaced, but the screens vector keeps its element.
        if (!(Pica.tabCanvas.screens.lastElement() instanceof ListPage)) {
            Pica.tabCanvas.screens.addElement(Pica.chatWindow);
        }

        // The first chat-header ad in Pica.chatQueue is taken for this page, resumed if paused, and
        // rotated to the end of the list.
        if (Pica.chatQueue.size() > 0) {
            Pica.chatWindow.updater = (Updater) Pica.chatQueue.elementAt(0);
            // Pica.sortMode is copied from Updater.currentMode when an updater is taken.
            Pica.sortMode = Updater.currentMode;

            if (Pica.chatWindow.updater.paused) {
                Pica.chatWindow.updater.resume();
            }

            Pica.chatQueue.removeElementAt(0);
            Pica.chatQueue.addElement(Pica.chatWindow.updater);

        }

        // The last tab is selected, which is the chat page whether it was just added or already
        // there.
        Pica.tabCanvas.selectTab(Pica.tabCanvas.screens.size() - 1);
        Pica.display.setCurrent(Pica.tabCanvas);
    }

    /**
     * Walks the rows as paint does, without drawing, to set target for the selected row and
     * itemCount to the total row count. Every group is one row, plus one row per contact in an
     * expanded group. For example, A expanded with 2 contacts and B collapsed gives rows A, c1,
     * c2, B, so itemCount is 4.
     */
    public final void prepareLayout() {
        // rowsLeft limits matches to the rows that fit on screen, so target only changes when the
        // selected row is visible.
        int rowsLeft = visibleRows;
        int renderedCount = 0;

        if (getItems().size() == 0) {
            return;
        }

        for (int i = 0; i < getItems().size(); i++) {
            ContactGroup group;
            group = (ContactGroup) getItems().elementAt(i);

            // A collapsed group above the viewport costs one row and is skipped. An expanded one
            // falls through, so its contacts are still counted.
            if (!group.expanded && renderedCount < topIndex) {
                renderedCount++;
                continue;
            }
            // The group header counts against rowsLeft only once it is at or below topIndex.
            if (rowsLeft > 0 && renderedCount >= topIndex) {
                if (selectedIndex == renderedCount) {
                    target = (ContactGroup) getItems().elementAt(i);
                }

                rowsLeft--;
            }

            if (group.expanded) {
                int count = group.items.size();
                for (int j = 0; j < count; j++) {

                    // Contact j of a group whose header is row r is row r + j + 1. With the header
                    // at row 3, the second contact (j = 1) is row 5.
                    if ((renderedCount + j + 1) >= topIndex) {
                        if (rowsLeft > 0) {
                            if (selectedIndex == (renderedCount + j + 1)) {

                                target = (ListEntry) group.items.getItems().elementAt(j);
                            }
                            rowsLeft--;
                        }
                    }
                }
                renderedCount += count;
            }

            renderedCount++;
        }

        // itemCount counts logical rows only. A banner still counts as one here, and bannerRows is
        // added separately in paint and the paging code.
        itemCount = renderedCount;
    }

    /**
     * A banner group (kinds 18, 9, 16, 17) is one logical row, but its icon covers bannerRows
     * rows. The row total used for scrolling is therefore itemCount - 1 + bannerRows.
     */
    public final void paint(Graphics g) {

        // Rows start below the header, and every row advances yoffset by one rowHeight.
        int yoffset = ListView.headerHeight;

        int rowsLeft = visibleRows;
        // itemCount comes from the last prepareLayout, so it must run before painting after any
        // change. Example: itemCount 10 and bannerRows 3 give 12 rows, which exceed 11 visible
        // rows, so space is kept for the scrollbar.
        boolean scrollbarSpace = (itemCount - 1 + bannerRows) > rowsLeft || topIndex > 0;

        int renderedCount = 0;

        if (getItems().size() == 0) {
            return;
        }

        for (int index = 0; index < getItems().size(); index++) {
            ContactGroup group;
            group = (ContactGroup) getItems().elementAt(index);

            // This skip rule matches prepareLayout exactly, so both walks number the rows the same
            // way.
            if (!group.expanded && renderedCount < topIndex) {
                renderedCount++;
                continue;
            }

            if (rowsLeft > 0 && renderedCount >= topIndex) {

                if (selectedIndex == renderedCount) {

                    if (group.type == 18
                            || group.type == 9
                            || group.type == 16
                            || group.type == 17) {

                        // A selected banner gets a box as tall as its icon instead of one row
                        // frame.
                        int displayHeight = group.icon.getHeight();

                        drawSelectionBox(g, yoffset, displayHeight, scrollbarSpace);
                    } else {
                        ListView.paintFrame(g, yoffset, Pica.rowHeight, scrollbarSpace);
                    }
                    // paint also sets target, so the selection stays right even if prepareLayout
                    // was not called after selectedIndex changed.
                    target = (ContactGroup) getItems().elementAt(index);
                }

                // Each group is drawn with the y of its row's vertical centre.
                group.paint(g, (yoffset + Pica.rowHeight / 2));

                // draw label for signature image
                if (selectedIndex == renderedCount) {

                    if (group.type == 18
                            || group.type == 9
                            || group.type == 16
                            || group.type == 17) {

                        int displayWidth = group.icon.getWidth();
                        int displayHeight = group.icon.getHeight();

                        // The row's top y, used to centre the tooltip on the icon.
                        int rowTop = yoffset;

                        // Horizontal start of the icon, centred in the width left after
                        // Widget.gap. The tooltip is centred on drawX + displayWidth / 2.
                        int drawX = (Pica.screenWidth - Widget.gap - displayWidth) / 2;

                        int previousColor;

                        previousColor = g.getColor();

                        String infoTooltip;

                        // Tooltip text: Pica.messages[207] for kind 9, [208] for 18, [209] for the
                        // rest (16 and 17).
                        if (group.type == 9) {
                            infoTooltip = Pica.messages[207];
                        } else if (group.type == 18) {

                            infoTooltip = Pica.messages[208];
                        } else {
                            infoTooltip = Pica.messages[209];
                        }
                        g.setColor(255, 255, 225);

                        // The box is the text width plus 10 wide and the font height plus 5 tall.
                        // It starts 5 pixels left and above the point that centres the text on the
                        // icon.
                        g.fillRect(drawX + displayWidth / 2 - Pica.font.stringWidth(infoTooltip) / 2 - 5, rowTop + displayHeight / 2 - Pica.font.getHeight() / 2 - 5, Pica.font.stringWidth(infoTooltip) + 10, Pica.font.getHeight() + 5);

                        g.setColor(0, 0, 0);

                        g.drawRect(drawX + displayWidth / 2 - Pica.font.stringWidth(infoTooltip) / 2 - 5, rowTop + displayHeight / 2 - Pica.font.getHeight() / 2 - 5, Pica.font.stringWidth(infoTooltip) + 10, Pica.font.getHeight() + 5);

                        g.setColor(0x00000000);

                        g.drawString(infoTooltip, drawX + displayWidth / 2, rowTop + displayHeight / 2, Graphics.HCENTER | Graphics.BASELINE);

                        // Restores the colour that was set before the tooltip, so later rows draw
                        // as they would without it.
                        g.setColor(previousColor);

                    }
                }

                // A banner still advances yoffset by a single row. bannerRows affects only the
                // scroll totals.
                rowsLeft--;
                yoffset += Pica.rowHeight;

            }

            if (group.expanded) {
                int count = group.items.size();

                for (int j = 0; j < count; j++) {

                    // Contacts above topIndex are skipped but still counted through renderedCount,
                    // as in prepareLayout.
                    if ((renderedCount + j + 1) >= topIndex) {

                        if (rowsLeft > 0) {
                            if (selectedIndex == (renderedCount + j + 1)) {
                                ListView.paintFrame(g, yoffset, Pica.rowHeight, scrollbarSpace);

                                target = (ListEntry) group.items.getItems().elementAt(j);
                            }
                            ListEntry contact;
                            contact = (ListEntry) group.items.getItems().elementAt(j);
                            // The contact's drawItem receives the same row-centre y as the groups.
                            contact.drawItem(g, (yoffset + Pica.rowHeight / 2));

                            rowsLeft--;
                            yoffset += Pica.rowHeight;

                        }

                    }
                }
                renderedCount += count;
            }

            renderedCount++;
        }

        int vlength = visibleRows;

        if (scrollbarSpace) {
            // The track is screenHeight - 50 pixels, and integer division truncates. Example:
            // screenHeight 320, rowHeight 20, 20 rows, topIndex 5. The track is 270 and the
            // content is 400 pixels. The offset is 100 * 270 / 400 = 67 and the length is 292 *
            // 270 / 400 = 197.
            thumbOffset = Pica.rowHeight * topIndex * (Pica.screenHeight - 28 - 22) / ((itemCount - 1 + bannerRows) * Pica.rowHeight);

            thumbHeight = (Pica.screenHeight - 28) * (Pica.screenHeight - 28 - 22) / ((itemCount - 1 + bannerRows) * Pica.rowHeight);

            // Keeps the thumb from running past screenHeight - 11. Example: screenHeight 320,
            // thumbOffset 100 and thumbHeight 197 give 39 + 197 + 100 = 336, which is at least
            // 309, so thumbHeight becomes 320 - 11 - 139 = 170.
            if ((39 + thumbHeight + thumbOffset) >= Pica.screenHeight - 11) {
                thumbHeight = Pica.screenHeight - 11 - (thumbOffset + 28 + 11);
            }

            // At the top of an overflowing list the visible length passed is visibleHeight. Once
            // scrolled, it is the pixel height of the rows from topIndex to the end.
            if (itemCount - 1 + bannerRows > vlength && topIndex == 0) {

                ListView.paintScrollbar(g, Pica.screenWidth - 11, 39, 10, Pica.screenHeight - 28 - 22, (itemCount - 1 + bannerRows) * Pica.rowHeight, visibleHeight, thumbOffset, thumbHeight);

            } else {

                ListView.paintScrollbar(g, Pica.screenWidth - 11, 39, 10, Pica.screenHeight - 28 - 22, (itemCount - 1 + bannerRows) * Pica.rowHeight, ((itemCount - 1 + bannerRows) - topIndex) * Pica.rowHeight, thumbOffset, thumbHeight);
            }

            g.setColor(0x00000000);

            // The arrows share the x of the track. 28 and screenHeight - 11 are the same bounds
            // used in the thumb arithmetic.
            ListView.paintArrows(g, Pica.screenWidth - 11, 28, Pica.screenHeight - 11);

        } else {
            // Without a scrollbar the thumb values are reset, so stale values from an earlier
            // paint are not kept.
            thumbOffset = 0;

            thumbHeight = 0;

        }

    }

    /**
     * Banner kinds act on their title: 9 calls it, 16 opens it on the phone, 17 opens it in the
     * built-in browser, and 18 sends an SMS
     * on a background thread. The visit report is sent only after the action did not throw. Other
     * groups toggle expansion. A contact opens a chat.
     */
    public final void activateSelected() {

        if (target instanceof ContactGroup) {
            ContactGroup group = (ContactGroup) target;
            // The report has the form <advisit from='user' dbid='id' sale='value'/>. It is built
            // for every group, but it is only sent for the banner kinds.
            StringBuffer advisit = new StringBuffer();
            advisit.append("<advisit from='");
            advisit.append(Pica.loginScreen.userName);
            advisit.append("' dbid='");
            advisit.append(group.adId);
            advisit.append("' sale='");
            advisit.append(group.sale);
            advisit.append("'/>");

            if (group.type == 9) {

                try {
                    // If the call throws, an explanation dialog is shown and the method returns
                    // before the report is sent.
                    Pica.getInstance().callPhone(group.address);
                } catch (Exception e) {
                    Pica.showDialog(Pica.messages[35], Pica.messages[215] + group.address, Pica.display.getCurrent());
                    return;
                }

                Pica.worker.sendAdvisit(advisit.toString());
                return;

            } else if (group.type == 16) {

                try {
                    Pica.getInstance().openPlatformUrl(group.address);
                } catch (Exception e) {
                    Pica.showDialog(Pica.messages[35], Pica.messages[214] + group.address, Pica.display.getCurrent());
                    return;
                }

                Pica.worker.sendAdvisit(advisit.toString());
                return;
            } else if (group.type == 17) {

                // openUrl has no catch here, so the report is sent unless the call throws out of
                // this method.
                Pica.openUrl(group.address, (byte) -1);

                Pica.worker.sendAdvisit(advisit.toString());

                return;
            } else if (group.type == 18) {

                // run() reads banner, not target, so banner must be set before this point.
                new Thread(this).start();

                // The report is sent as soon as the thread starts, before the SMS result is known.
                Pica.worker.sendAdvisit(advisit.toString());

                return;
            } else {

                // The old set is taken before expanded changes, because commandSet reads that
                // flag. Example: a collapsed group goes from 6 to 5, and switchCommands swaps
                // send-to for send-to.
                int oldSet = Pica.contactList.commandSet();

                ((ContactGroup) target).expanded = !((ContactGroup) target).expanded;

                switchCommands(Pica.tabCanvas, oldSet, commandSet());
            }
        } else if (target instanceof ListEntry) {
            // A selected contact opens its chat through the same checks as the open chat command.
            openChat();
        }
    }

    /**
     * Moves up by visibleRows - 1, so one row stays in view. For example, with visibleRows 8 and
     * topIndex 10, topIndex becomes 3 and selected becomes 10.
     */
    public final void pageUp() {
        // Emptiness is checked on items, while pageDown checks itemCount.
        if (items.size() == 0) {
            return;
        }

        topIndex -= visibleRows - 1;

        // Paging up past the start pins both the view and the selection to row 0.
        if (topIndex < 0) {
            topIndex = 0;
            selectedIndex = topIndex;
            return;
        }

        selectedIndex = topIndex + visibleRows - 1;
    }

    /**
     * If more rows remain below the current page, the view moves down visibleRows - 1 rows and the
     * new first row is selected. Example: visibleRows 8, topIndex 0, itemCount 20, bannerRows 1
     * give 8 < 20, so topIndex and selectedIndex become 7.
     */
    public final void pageDown() {
        if (itemCount == 0) {
            return;
        }

        if (topIndex + visibleRows < itemCount - 1 + bannerRows) {
            topIndex += visibleRows - 1;

            // Keeps topIndex on an existing row. This can happen when bannerRows makes the row
            // total larger than itemCount.
            if (topIndex >= itemCount) {
                topIndex = itemCount - 1;
            }

            selectedIndex = topIndex;
            return;
        }
        // On the last page only the selection moves, to the last row, and the view stays.
        selectedIndex = itemCount - 1;
    }

    /**
     * Collapses all groups and resets the selection.
     */
    public final void collapseAll() {

        // Only ContactGroup items are changed. A banner is a ContactGroup too, so its expanded
        // flag is also cleared.
        for (int m = 0; m < getItems().size(); m++) {
            if (getItem(m) instanceof ContactGroup) {
                ((ContactGroup) getItem(m)).expanded = false;
            }
        }
        selectedIndex = 0;
        topIndex = 0;
    }

    /**
     * Unlike collapseAll, the selection and scroll position are kept, so selectedIndex may now
     * point at a different row until prepareLayout runs.
     */
    public final void expandAll() {
        for (int m = 0; m < getItems().size(); m++) {
            if (getItem(m) instanceof ContactGroup) {
                ((ContactGroup) getItem(m)).expanded = true;
            }
        }
    }

    /**
     * Precedence for chatting: marked beats unread, and unread beats active. For example,
     * unread and marked both set give chatting false, and marked is consumed. The
     * contact is then added to the group for the resulting state. The caller must already have
     * removed it from its old group.
     */
    public final void setActive(ListEntry contact, boolean active) {
        if (active) {
            contact.chatting = true;
        } else {
            contact.chatting = false;
        }

        if (contact.unread) {
            contact.chatting = true;
        }

        if (contact.marked) {
            contact.marked = false;
            contact.chatting = false;
        }

        // If groupOf gives null here, addToGroup throws NullPointerException when it reads
        // group.items.
        addToGroup(contact, groupOf(contact));
    }

    /**
     * Reclassifies a contact from a presence update. A negative status means it is derived from
     * the presence strings. The contact must leave its current group before set changes the
     * status and active flag, because groupOf picks the group from those fields. setActive
     * then adds it to the group for its new state.
     */
    public final void applyPresence(ListEntry contact, String type, String show, String statusText, String subscription, byte status, String nickname) {

        // oldSet is read from whatever tab is current before anything changes. The menu is swapped
        // at the end only if the new set differs.
        int oldSet = TabCanvas.current.commandSet();

        // a negative status is derived from the presence strings
        if (status < 0) {

            // Block subscription wins. A non-empty type is then judged by show, and "unavailable"
            // finally forces 7. Example: type "available" with no show gives 4, type "x" with show
            // "away" gives 6, and type "unavailable" with show "busy" gives 7. With an empty type,
            // a non-null statusText and a show other than busy or away, the status stays negative.
            if (subscription != null && subscription.equals("block")) {
                status = 8;
            } else {
                if (type != null && type.length() != 0) {
                    if (type.equals("available") && (show == null || show.length() == 0)) {
                        status = 4;
                    } else if (show != null && show.equals("busy")) {
                        status = 5;
                    } else if (show != null && show.equals("away")) {
                        status = 6;
                    } else if (show != null && show.equals("iv")) {
                        status = 9;
                    } else {
                        status = 4;
                    }
                } else if (statusText == null) {
                    status = 7;
                } else if (show == null) {
                    status = 4;
                } else if (show.equals("busy")) {
                    status = 5;
                } else if (show.equals("away")) {
                    status = 6;
                }

                if (type != null && type.equals("unavailable")) {
                    status = 7;
                }
            }
        }

        // Read before removal and set, because groupOf reflects the old fields only until
        // contact.set runs.
        ContactGroup previousGroup = groupOf(contact);

        // Saved because setActive recomputes chatting from this value, unread and marked.
        boolean active = contact.chatting;

        // Removal must come before contact.set, because removeFromGroup finds the group from the
        // current fields. Doing it later would look in the new group and leave a stale copy.
        removeFromGroup(contact);

        // key, sortKey and style are passed back unchanged, so only presence fields, nickname and
        // status change.
        contact.set(contact.key, type, show, nickname, contact.sortKey, statusText, subscription, status, contact.style);

        String displayName;

        if (contact.iconIndex != 7 && contact.iconIndex != 8) {
            displayName = contact.detail;
        } else {
            displayName = contact.nickname;
        }

        // The label follows the same status rule as showDetails: nickname for 7 and 8, detail
        // otherwise.
        contact.label = TabCanvas.truncateText(displayName, TabCanvas.ALIGN_END);

        setActive(contact, active);

        // Raises the sign-in sound flag only for a move from the offline or blocked group type
        // into the online type, and only when login sound is enabled.
        if (((previousGroup.type == 3) || (previousGroup.type == 4)) && (groupOf(contact).type == 2) && Pica.loginScreen.loginSoundEnabled == true) {
            Pica.contactSignedIn = true;
        }

        if ((Pica.display.getCurrent() instanceof TabCanvas) && TabCanvas.current instanceof ListPage) {
            // An open chat page for this key gets the updated contact object as its session, so
            // the page shows the new presence.
            if (Pica.chatWindow.session.key.equals(contact.key)) {
                Pica.chatWindow.session = contact;

                Pica.tabCanvas.repaint();
            }
        }

        this.prepareLayout();

        // Removing or moving a contact can leave fewer rows than before. The selection is clamped
        // to the last row and target is recomputed for that row.
        if (selectedIndex > itemCount - 1) {
            selectedIndex = itemCount - 1;
            prepareLayout();
        }

        int newSet = commandSet();

        // The marquee restarts because the selected row or its text may have changed.
        Pica.contactList.restartMarquee();

        // only update the menus if they have changed
        if (newSet != oldSet) {
            // Full remove/add is used, so the general commands are also removed and added again
            // along with the selection-specific ones.
            TabCanvas.current.removeCommands(Pica.tabCanvas, oldSet);
            TabCanvas.current.addCommands(Pica.tabCanvas, newSet);
        }

        Pica.tabCanvas.repaint();
    }

    /**
     * Looks up the group from the contact's current fields, so this must run before those fields
     * change.
     */
    public final void removeFromGroup(ListEntry contact) {
        ContactGroup group = groupOf(contact);
        SortedItemList list = group.items;
        list.removeItem(contact);
    }

    /**
     * Adds without checking for a duplicate. The caller must have removed the contact from every
     * group first.
     */
    public static void addToGroup(ListEntry contact, ContactGroup group) {
        SortedItemList list = group.items;
        list.addItem(contact);
    }

    /**
     * Unlike switchCommands, this also removes the six general commands, for use when the whole
     * roster menu leaves the canvas.
     */
    public final void removeCommands(TabCanvas c, int last) {
        c.removeCommand(addContactCommand);
        c.removeCommand(statusCommand);
        c.removeCommand(logoutCommand);
        c.removeCommand(settingsCommand);
        c.removeCommand(helpCommand);
        c.removeCommand(exitCommand);

        if (last == 6) {
            c.removeCommand(sendToCommand);
        } else if (last == 5) {
            c.removeCommand(sendToCommand);
        } else if (last == 1) {
            c.removeCommand(openChatCommand);
            c.removeCommand(endChatCommand);
            c.removeCommand(detailsCommand);
        } else if (last == 2) {
            c.removeCommand(openChatCommand);
            c.removeCommand(detailsCommand);
            c.removeCommand(blockCommand);
            c.removeCommand(deleteCommand);
        } else if (last == 3) {
            c.removeCommand(detailsCommand);
            c.removeCommand(blockCommand);
            c.removeCommand(deleteCommand);
        } else if (last == 4) {
            c.removeCommand(deleteCommand);
            c.removeCommand(detailsCommand);
            c.removeCommand(unblockCommand);
        }
    }

    /**
     * Adds the six general commands and then the commands of the given set. Sets 0, 7 and 8 add
     * only the general ones.
     */
    public final void addCommands(TabCanvas c, int current) {
        c.addCommand(addContactCommand);
        c.addCommand(statusCommand);
        c.addCommand(logoutCommand);
        c.addCommand(settingsCommand);
        c.addCommand(helpCommand);
        c.addCommand(exitCommand);

        if (current == 6) {
            c.addCommand(sendToCommand);
        } else if (current == 5) {
            c.addCommand(sendToCommand);
        } else if (current == 1) {
            c.addCommand(openChatCommand);
            c.addCommand(endChatCommand);
            c.addCommand(detailsCommand);
        } else if (current == 2) {
            c.addCommand(openChatCommand);
            c.addCommand(detailsCommand);
            c.addCommand(blockCommand);
            c.addCommand(deleteCommand);
        } else if (current == 3) {
            c.addCommand(detailsCommand);
            c.addCommand(blockCommand);
            c.addCommand(deleteCommand);
        } else if (current == 4) {
            c.addCommand(deleteCommand);
            c.addCommand(detailsCommand);
            c.addCommand(unblockCommand);
        }

        c.setCommandListener(c);
    }

    /**
     * Restarts the scrolling timer for the selected contact when its text is
     * wider than the row.
     */
    public final void restartMarquee() {
        IconDrawer row;
        int renderedCount = 0;
        ListEntry contact;

        for (int i = 0; i < getItems().size(); i++) {
            // Every top-level item is cast to IconDrawer, so a top-level item of any other type
            // throws ClassCastException.
            row = (IconDrawer) getItems().elementAt(i);

            renderedCount++;

            if (row instanceof ListEntry) {

                contact = (ListEntry) row;
                // Before each contact is tested, blinkItem is cleared and any running timer is
                // cancelled, so at most one timer remains when the scan ends.
                Pica.blinkItem = null;

                if (Pica.blinkTimer != null) {
                    Pica.blinkTimer.cancel();
                    Pica.blinkTimer = null;
                }

                if (target == contact) {

                    // Text is scrolled when its width plus thirdSlotX reaches the space left after
                    // a 12-pixel margin and the ellipsis. The text starts at thirdSlotX, the first
                    // step comes after 1000 ms, and later steps follow every 200 ms.
                    if (Pica.font.stringWidth(contact.displayText) + Widget.thirdSlotX >= Pica.screenWidth - 12 - TabCanvas.ellipsisWidth) {
                        Pica.blinkItem = contact;
                        Pica.blinkItem.textX = Widget.thirdSlotX;
                        Pica.blinkTimer = new Timer();
                        ScrollTask blinkTask = new ScrollTask();
                        Pica.blinkTimer.schedule(blinkTask, 1000, 200);
                        return;
                    } else {
                        Pica.blinkItem = null;
                    }
                }

            } else if (row instanceof ContactGroup) {
                ContactGroup group = (ContactGroup) row;

                for (int j = 0; j < group.items.size(); j++) {
                    contact = (ListEntry) group.items.getItem(j);

                    Pica.blinkItem = null;

                    if (Pica.blinkTimer != null) {
                        Pica.blinkTimer.cancel();
                        Pica.blinkTimer = null;
                    }

                    if (target == contact) {

                        if (Pica.font.stringWidth(contact.displayText) + Widget.thirdSlotX >= Pica.screenWidth - 12 - TabCanvas.ellipsisWidth) {
                            Pica.blinkItem = contact;
                            Pica.blinkItem.textX = Widget.thirdSlotX;
                            Pica.blinkTimer = new Timer();
                            ScrollTask blinkTask = new ScrollTask();
                            Pica.blinkTimer.schedule(blinkTask, 1000, 200);
                            return;
                        } else {
                            Pica.blinkItem = null;
                        }
                    }
                }

            }

            // Scanning stops after more than visibleRows top-level entries.
            if (renderedCount > visibleRows) {
                break;
            }
        }
    }

    /**
     * Item 0 is chatGroup because the constructor adds it first. Any exception, including an
     * empty list, counts as 0.
     */
    private int hasChats() {
        try {
            ContactGroup group = (ContactGroup) getItem(0);
            SortedItemList contacts = group.items;

            if (contacts.size() <= 0) {
                return 0;
            } else {
                return 1;
            }
        } catch (Exception ex) {

        }
        return 0;
    }

    /**
     * At the top row selectedIndex becomes -1 and wraps to the last row. Example: itemCount 12,
     * visibleRows 8, bannerRows 1, topIndex 0: topIndex first drops to -1 and is reset to 0. Then
     * 11 + 1 > 8, so topIndex becomes 11 and the last row is shown at the top.
     */
    public final void selectPrevious() {
        if (getItems().size() == 0) {
            selectedIndex = -1;
            return;
        }
        selectedIndex--;

        // Moving above the first visible row scrolls the view up one row.
        if (selectedIndex < topIndex) {
            topIndex--;
        }

        if (selectedIndex < 0) {
            selectedIndex = itemCount - 1;

            if (topIndex < 0) {
                topIndex = 0;
            }

            if (selectedIndex + bannerRows > topIndex + visibleRows) {
                topIndex = selectedIndex;
            }
        }
    }

    /**
     * Moves the selection down one row. A last row that needs bannerRows rows becomes the first
     * visible row so that all of it shows. Past the end, the selection wraps to the top.
     */
    public final void selectNext() {
        if (getItems().size() == 0) {
            selectedIndex = -1;
            return;
        }
        selectedIndex++;

        // Moving past the last visible row scrolls the view down one row.
        if (selectedIndex >= topIndex + visibleRows) {
            topIndex++;
        }

        // Example: itemCount 10, visibleRows 8, bannerRows 3, selected 8 and topIndex 1. Moving to
        // 9 first raises topIndex to 2. Then 9 + 3 > 10, so topIndex becomes 9.
        if (selectedIndex == itemCount - 1) {
            if (selectedIndex + bannerRows > topIndex + visibleRows) {
                topIndex = selectedIndex;
            }
        }

        // Past the end both indexes return to 0, so the list wraps to the top.
        if (selectedIndex >= itemCount) {
            selectedIndex = 0;
            topIndex = 0;
        }
    }

    /**
     * withScrollbar is true when a scrollbar is shown. The box is then narrowed by 11 pixels to keep
     * clear of the scrollbar. The border is 4 pixels taller than the fill.
     */
    private static void drawSelectionBox(Graphics g, int y, int itemHeight, boolean withScrollbar) {

        int width;

        // The branches differ only in width. Example: screenWidth 240 with a scrollbar gives width
        // 229, a fill 221 wide from x 4, and a border 225 wide from x 2.
        if (withScrollbar == false) {

            width = Pica.screenWidth;

            g.setColor(242, 245, 255);
            g.fillRect(4, y + 3, width - 8, itemHeight);

            g.setColor(132, 149, 202);
            g.drawRect(2, y, width - 4, itemHeight + 4);

            g.setColor(0, 0, 0);
        } else {

            width = (Pica.screenWidth - 11);

            g.setColor(242, 245, 255);
            g.fillRect(4, y + 3, width - 8, itemHeight);

            g.setColor(132, 149, 202);
            g.drawRect(2, y, width - 4, itemHeight + 4);

            g.setColor(0, 0, 0);
        }
    }

    /**
     * Runs on the thread started by activateSelected for kind 18, so it reads banner, not the
     * current target.
     */
    public final void run() {

        final String url = "sms://" + banner.address;

        MessageConnection conn = null;
        boolean error = false;

        try {
            conn = (MessageConnection) Connector.open(url);

            // Create a new message
            TextMessage msg = (TextMessage) conn.newMessage("text");

            // Add the content of the message
            msg.setPayloadText(banner.description);

            // Send the message
            conn.send(msg);

        } catch (Exception ex) {
            error = true;
        }

        // Close the connection
        if (conn != null) {
            // Closing is attempted whenever the connection was opened, even after a failed send.
            try {
                conn.close();
            } catch (Exception ex) {
                error = true;
                // When close fails, the tab canvas is shown here, and the error flag stops the
                // second setCurrent below.
                Pica.display.setCurrent(Pica.tabCanvas);
            }
        }

        // After a successful send and close, the display returns to the tab canvas. After a failed
        // send with a clean close, the display is left as it was.
        if (!error) {
            Pica.display.setCurrent(Pica.tabCanvas);
        }
    }
}
