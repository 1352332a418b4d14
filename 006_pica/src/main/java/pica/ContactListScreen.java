package pica;

import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Contact list screen
 */
public final class ContactListScreen extends ScrollList implements Runnable {
    public GroupItem onlineGroup = null;
    private GroupItem awayGroup = null;
    private GroupItem blockedGroup = null;
    private GroupItem offlineGroup = null;

    private Command chatCommand, infoCommand, aboutCommand, settingsCommand, confirmCommand, declineCommand, aboutOkCommand, contactConfirmCommand, contactDeclineCommand, blockConfirmCommand, blockDeclineCommand, removeConfirmCommand, removeDeclineCommand, unblockConfirmCommand, unblockDeclineCommand, addConfirmCommand, addDeclineCommand, connectCommand, blockCommand, detailsCommand, smsInviteCommand, blockOrUnblockCommand, showContactInfoCommand, toggleCommand, openChatCommand, onFocusCommand, openItemCommand, viewCommand;

    private String pendingId;

    String aboutText = "Windows Live Messenger  \n" + Pica.texts[129] + "\n" + Pica.texts[130] + "\n" + Pica.texts[131] + "\n" + Pica.texts[132] + "\n" + Pica.texts[133] + "\n" + Pica.texts[134] + "\n" + Pica.texts[153] + "\n";
    public GroupItem selectedContact = null;

    int groupRowHeight;
    int visibleRows = 1;

    /**
     * Static, so it is computed once when the class loads. Pica.screenHeight must already be set
     * by then.
     */
    public static int maxVisibleRows = Pica.screenHeight - ScrollList.headerHeight;

    /**
     * The order the groups are added fixes their indexes; hasOnlineContacts relies on onlineGroup
     * being item 0. Any exception here is swallowed and leaves the remaining groups null.
     */
    public ContactListScreen() {
        super(Pica.screenHeight);
        try {
            onlineGroup = new GroupItem(GroupItem.labelPrimary, (byte) 1);
            awayGroup = new GroupItem(GroupItem.labelSecondary, (byte) 2);
            blockedGroup = new GroupItem(GroupItem.labelTertiary, (byte) 3);
            offlineGroup = new GroupItem(GroupItem.labelQuaternary, (byte) 4);

            addItem(onlineGroup);
            addItem(awayGroup);
            addItem(blockedGroup);
            addItem(offlineGroup);
        } catch (Exception ex) {
        }

        confirmCommand = new Command(Pica.texts[0], Command.SCREEN, 1);
        declineCommand = new Command(Pica.texts[1], Command.BACK, 0);

        contactConfirmCommand = new Command(Pica.texts[0], Command.SCREEN, 1);
        contactDeclineCommand = new Command(Pica.texts[1], Command.BACK, 0);

        blockConfirmCommand = new Command(Pica.texts[0], Command.SCREEN, 1);
        blockDeclineCommand = new Command(Pica.texts[1], Command.BACK, 0);

        removeConfirmCommand = new Command(Pica.texts[0], Command.SCREEN, 1);
        removeDeclineCommand = new Command(Pica.texts[1], Command.BACK, 0);

        unblockConfirmCommand = new Command(Pica.texts[0], Command.SCREEN, 1);
        unblockDeclineCommand = new Command(Pica.texts[1], Command.BACK, 0);

        addConfirmCommand = new Command(Pica.texts[0], Command.SCREEN, 1);
        addDeclineCommand = new Command(Pica.texts[1], Command.BACK, 0);

        chatCommand = new Command(Pica.texts[113], Command.SCREEN, 2);
        infoCommand = new Command(Pica.texts[57], Command.SCREEN, 3);
        settingsCommand = new Command(Pica.texts[109], Command.SCREEN, 4);
        connectCommand = new Command(Pica.texts[135], Command.SCREEN, 5);
        blockCommand = new Command(Pica.texts[60], Command.SCREEN, 7);
        aboutCommand = new Command(Pica.texts[136], Command.SCREEN, 10);
        aboutOkCommand = new Command(Pica.texts[31], Command.BACK, 0);
        blockOrUnblockCommand = new Command(Pica.texts[138], Command.SCREEN, 0);
        detailsCommand = new Command(Pica.texts[139], Command.SCREEN, 1);
        smsInviteCommand = new Command(Pica.texts[55], Command.SCREEN, 6);
        showContactInfoCommand = new Command(Pica.texts[56], Command.SCREEN, 6);
        toggleCommand = new Command(Pica.texts[58], Command.SCREEN, 5);
        openChatCommand = new Command(Pica.texts[91], Command.SCREEN, 0);

    }

    /**
     * visibleRows is the icon height in rows, rounded up. For example, a 50-pixel icon with
     * 20-pixel rows gives 3, and a 40-pixel icon gives 2.
     */
    public final void updateGroupRows(GroupItem group) {

        addItem(group);
        groupRowHeight = group.icon.getHeight();
        if (groupRowHeight % Pica.rowHeight != 0) {
            visibleRows = (groupRowHeight / Pica.rowHeight) + 1;
        } else {
            visibleRows = (groupRowHeight / Pica.rowHeight);
        }
    }

    /**
     * The screen then holds no multi-row banner, so it counts as one row again.
     */
    public final void collapseGroup(GroupItem group) {
        removeItem(group);
        visibleRows = 1;
    }

    /**
     * Assumes every top-level item is a GroupItem holding Session items; any other type throws
     * ClassCastException.
     */
    public final Session findContact(String id) {

        GroupItem g = null;

        Session z = null;

        int i;

        for (int x = 0; x < getItemCount(); x++) {
            g = (GroupItem) getItem(x);
            ItemList items = g.items;
            for (i = 0; i < items.getItemCount(); i++) {
                z = (Session) items.getItem(i);

                if (z.equals(id)) {
                    return z;
                }
            }
        }
        return null;
    }

    public final GroupItem groupOf(Session contact) {
        int i = contactState(contact);
        GroupItem item = null;

        if (i == 1) {
            item = onlineGroup;
        } else if (i == 2) {
            item = awayGroup;
        } else if (i == 3) {
            item = blockedGroup;
        } else if (i == 4) {
            item = offlineGroup;
        }
        return item;
    }

    /**
     * Maps a contact to a group number 1 to 4. An active contact is always 1, whatever its status.
     * Statuses 0 and 1 give 1; 4, 5 and 6 give 2; 7 and 9 give 3; 8 gives 4. Any other status
     * gives 0, and groupOf then returns null.
     */
    public static int contactState(Session contact) {
        int i = 0;

        if (contact.status == 1 || contact.status == 0 || contact.active == true) {
            i = 1;
        } else if ((contact.status == 4 && contact.active == false) || (contact.status == 6 && contact.active == false) || (contact.status == 5 && contact.active == false)) {
            i = 2;
        } else if ((contact.status == 7 && contact.active == false) || (contact.status == 9 && contact.active == false)) {
            i = 3;
        } else if (contact.status == 8 && contact.active == false) {
            i = 4;
        }

        return i;
    }

    public final void updateContact(String id, String nickname, String uid, String type) {
        try {

            int status;

            // A null type is stored as "" and treated as status 7. "normal" also gives 7, and any
            // other type gives 8.
            if (type == null) {
                type = "";
                status = 7;
            } else {

                if (type.equals("normal")) {
                    status = 7;

                } else {
                    status = 8;
                }
            }

            // With no online contacts, no lookup is done and a new Session is always added.
            if (hasOnlineContacts() <= 0) {

                Session z = new Session(id, "unavailable", "", nickname, uid, "", type, (byte) status, (byte) 0);

                z.layout = ChatScreen.layoutText(nickname, ChatScreen.textWidth);
                GroupItem g = groupOf(z);
                addToGroup(z, g);

            } else {
                Session z = Pica.updater.findContact(id);

                if (z != null) { // already on the list
                    applyPresence(z, "unavailable", null, null, z.subscription, (byte) status, nickname);
                } else {
                    z = new Session(id, "unavailable", "", nickname, uid, "", type, (byte) status, (byte) 0);

                    z.layout = ChatScreen.layoutText(nickname, ChatScreen.textWidth);

                    GroupItem g = groupOf(z);
                    addToGroup(z, g);

                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Returns which command set fits the current selection. It is 8 for the banner kinds 18, 9, 16
     * and 17. It is 5 for an expanded group and 6 for a collapsed one. For a contact it is the
     * same value contactState gives. It is 0 when nothing is selected. Sets 0 and 8 match no
     * branch in updateCommands, so they add only the common commands.
     */
    public final int getCommandCount() {
        int i = 0;

        if (userData instanceof GroupItem) {

            if (((GroupItem) userData).kind == 18
                    || ((GroupItem) userData).kind == 9
                    || ((GroupItem) userData).kind == 16
                    || ((GroupItem) userData).kind == 17) {
                i = 8;
            } else {
                if (((GroupItem) userData).expanded) {
                    i = 5;
                } else {
                    i = 6;
                }
            }

        } else if (userData instanceof Session) {
            Session contact = (Session) userData;

            if (contact.status == 1 || contact.status == 0 || contact.active == true) {
                i = 1;
            } else if ((contact.status == 4 && contact.active == false) || (contact.status == 6 && contact.active == false) || (contact.status == 5 && contact.active == false)) {
                i = 2;
            } else if ((contact.status == 7 && contact.active == false) || (contact.status == 9 && contact.active == false)) {
                i = 3;
            } else if (contact.status == 8 && contact.active == false) {
                i = 4;
            }
        }

        return i;

    }

    /**
     * Swaps the set-specific commands from set `last` to set `current`. `last` must be the set
     * that was actually added, or its commands stay on the screen.
     */
    public final void updateCommands(ChatScreen c, int last, int current) {

        if (last == 6) {
            c.removeCommand(connectCommand);
        } else if (last == 5) {
            c.removeCommand(connectCommand);
        } else if (last == 1) {
            c.removeCommand(openChatCommand);
            c.removeCommand(blockOrUnblockCommand);
            c.removeCommand(detailsCommand);
        } else if (last == 2) {
            c.removeCommand(openChatCommand);
            c.removeCommand(detailsCommand);
            c.removeCommand(smsInviteCommand);
            c.removeCommand(toggleCommand);
        } else if (last == 3) {
            c.removeCommand(detailsCommand);
            c.removeCommand(smsInviteCommand);
            c.removeCommand(toggleCommand);
        } else if (last == 4) {
            c.removeCommand(toggleCommand);
            c.removeCommand(detailsCommand);
            c.removeCommand(showContactInfoCommand);
        }

        if (current == 6) {
            c.addCommand(connectCommand);
        } else if (current == 5) {
            c.addCommand(connectCommand);
        } else if (current == 1) {
            c.addCommand(openChatCommand);
            c.addCommand(blockOrUnblockCommand);
            c.addCommand(detailsCommand);
        } else if (current == 2) {
            c.addCommand(openChatCommand);
            c.addCommand(detailsCommand);
            c.addCommand(smsInviteCommand);
            c.addCommand(toggleCommand);
        } else if (current == 3) {
            c.addCommand(detailsCommand);
            c.addCommand(smsInviteCommand);
            c.addCommand(toggleCommand);
        } else if (current == 4) {
            c.addCommand(toggleCommand);
            c.addCommand(detailsCommand);
            c.addCommand(showContactInfoCommand);
        }

        c.setCommandListener(c);
    }

    /**
     * Dispatch is by object identity. Several commands share the same label (texts[0] and
     * texts[1]), so each field must keep its own Command instance.
     */
    public final void onCommand(Command command) {

        if (command == chatCommand) {
            Pica.display.setCurrent(new SettingsScreen(Pica.mainScreen));
        } else if (command == showContactInfoCommand) {
            blockOrUnblock();
        } else if (command == unblockConfirmCommand) {

            unblockContact();

        } else if (command == unblockDeclineCommand) {

            Pica.display.setCurrent(Pica.mainScreen);

        } else if (command == removeConfirmCommand) {
            removeBlock();
        } else if (command == removeDeclineCommand) {
            Pica.display.setCurrent(Pica.mainScreen);
        } else if (command == blockOrUnblockCommand) {
            toggleContact();
        } else if (command == connectCommand) {
            if (Pica.stage == 9) {
                Pica.showMessage(Pica.texts[94], 3000, Pica.mainScreen);
            } else {
                Pica.display.setCurrent(new ProgressScreen(Pica.texts[140], true));
            }
        } else if (command == detailsCommand) {
            showDetails();
        } else if (command == toggleCommand) {
            showContactInfo();
        } else if (command == contactConfirmCommand) {
            if (AlertScreen.isOptionSelected()) {
                removeBlock();
            } else {
                removeContact();
            }
        } else if (command == contactDeclineCommand) {
            Pica.display.setCurrent(Pica.mainScreen);
        } else if (command == smsInviteCommand) {

            sendSmsInvite();

        } else if (command == blockConfirmCommand) {

            blockContact();

        } else if (command == blockDeclineCommand) {
            Pica.display.setCurrent(Pica.mainScreen);
        } else if (command == infoCommand) {
            Pica.display.setCurrent(new ProgressScreen(Pica.texts[57], false));
        } else if (command == aboutCommand) {
            showAbout();
        } else if (command == settingsCommand) {
            Pica.display.setCurrent(new SettingsScreen());
        } else if (command == blockCommand) {
            // The progress screen is prepared before the confirmation is shown, so a later
            // setOnline(false) uses this preparation.
            Pica.progressScreen.prepare(6, Pica.display.getCurrent());
            if (onlineGroup.items.getItemCount() > 0) {
                ScrollList.showAlert(Pica.texts[35], Pica.texts[141], confirmCommand, declineCommand);
            } else {
                setOnline(false);
            }
        } else if (command == confirmCommand) {
            setOnline(false);
        } else if (command == declineCommand) {
            Pica.display.setCurrent(Pica.mainScreen);
        } else if (command == aboutOkCommand) {
            Pica.progressScreen.prepare(8, Pica.display.getCurrent());
            confirmAddContact();
        } else if (command == addConfirmCommand) {
            setOnline(true);
        } else if (command == addDeclineCommand) {
            Pica.display.setCurrent(Pica.mainScreen);
        } else if (command == onFocusCommand) {
            onFocus();
        } else if (command == openItemCommand) {
            onFocus();
        } else if (command == openChatCommand) {
            openChat();
        } else if (command == viewCommand) {
            onFocus();
        }

    }

    /**
     * resetActive makes the next setBlockedFlag force active to false. Contacts with listType 0
     * are reclassified from their own current presence. Contacts with listType 1 are dropped from
     * their group entirely.
     */
    private void toggleContact() {
        Session contact = (Session) userData;

        contact.pending = false;
        contact.resetActive = true;

        if (contact.listType == 0) {

            applyPresence(contact, contact.presenceType, contact.show, contact.statusText, contact.subscription, contact.status, contact.nickname);
        } else if (contact.listType == 1) {

            removeFromGroup(contact);

            onPause();

            // After removal the selection may now fall on a group row. The contact commands (set
            // 1) are swapped for the group set: 5 if expanded, 6 if collapsed.
            if (userData instanceof GroupItem) {

                removeCommands(Pica.mainScreen, 1);

                if (((GroupItem) userData).expanded) {
                    addCommands(Pica.mainScreen, 5);
                } else {
                    addCommands(Pica.mainScreen, 6);
                }
            }
        }
    }

    private void removeBlock() {
        try {

            Pica.progressScreen.prepare(5, Pica.display.getCurrent());

            Pica.server.sendContactCommand(pendingId, "rmblk");

            Pica.display.setCurrent(Pica.progressScreen);
            Pica.progressScreen.start();
        } catch (Exception ex) {
        }
    }

    private void unblockContact() {

        try {

            Pica.server.sendContactCommand(pendingId, "unblock");
            Pica.display.setCurrent(Pica.progressScreen);
            Pica.progressScreen.start();
        } catch (Exception ex) {
        }
    }

    /**
     * this asks the user if they want to allow the blocked contact
     */
    private void blockOrUnblock() {
        Pica.progressScreen.prepare(2, Pica.display.getCurrent());

        Session contact;
        contact = (Session) userData;

        if (contact == null) {
            return;
        }

        String eMail = Pica.account.login.replace('@', '%') + "@" + ServerInfo.domain;

        if (contact.id.equals(eMail)) {
            Pica.showMessage(Pica.texts[158], Pica.mainScreen);
        } else {
            String warningText;

            warningText = Pica.texts[97];
            // pendingId is only set here. It is read by unblockContact when the user confirms the
            // alert.
            pendingId = ((Session) userData).id;
            ScrollList.showAlert(Pica.texts[35], warningText, unblockConfirmCommand, unblockDeclineCommand);
        }
    }

    private void sendSmsInvite() {
        Pica.progressScreen.prepare(1, Pica.display.getCurrent());

        Session contact;
        contact = (Session) userData;

        if (contact == null) {
            return;
        }

        String eMail = Pica.account.login.replace('@', '%') + "@" + ServerInfo.domain;

        if (contact.id.equals(eMail)) {
            Pica.showMessage(Pica.texts[157], Pica.mainScreen);
        } else {
            String warningText;

            warningText = Pica.texts[142];
            // Opens the block confirmation. blockContact reads pendingId when blockConfirmCommand
            // arrives.
            pendingId = ((Session) userData).id;
            ScrollList.showAlert(Pica.texts[35], warningText, blockConfirmCommand, blockDeclineCommand);
        }
    }

    private void blockContact() {
        try {

            Pica.server.sendContactCommand(pendingId, "block");

            Pica.display.setCurrent(Pica.progressScreen);
            Pica.progressScreen.start();
        } catch (Exception ex) {
        }
    }

    private void showContactInfo() {

        if (userData instanceof GroupItem) {
            return;
        }

        Session contact;
        contact = (Session) userData;

        if (contact == null) {
            return;
        }

        String eMail = Pica.account.login.replace('@', '%') + "@" + ServerInfo.domain;

        if (contact.id.equals(eMail)) {
            Pica.showMessage(Pica.texts[155], Pica.mainScreen);
        } else {
            String warningText;

            pendingId = ((Session) userData).id;

            // Status 8 gets a single combined message. Other statuses get the alert with an extra
            // option, which the contactConfirmCommand handler reads to choose between unblocking
            // and removing.
            if (contact.status == 8) {

                warningText = Pica.texts[143] + "\n" + Pica.texts[145];
                ScrollList.showAlert(Pica.texts[35], warningText, contactConfirmCommand, contactDeclineCommand);
            } else {

                ScrollList.showTextAlert(Pica.texts[35], Pica.texts[143], Pica.texts[144], Pica.texts[145], contactConfirmCommand, contactDeclineCommand);
            }
        }
    }

    private void removeContact() {
        try {
            Pica.progressScreen.prepare(4, Pica.display.getCurrent());

            Pica.server.sendContactCommand(pendingId, "remove");

            Pica.display.setCurrent(Pica.progressScreen);
            Pica.progressScreen.start();
        } catch (Exception ex) {
        }
    }

    private void showDetails() {

        if (userData instanceof GroupItem) {
            return;
        }

        Session contact;
        contact = (Session) userData;

        if (contact == null) {
            return;
        }

        String presenceStatus = "";

        switch (contact.status) {
            case 4:
                presenceStatus = Pica.texts[115];
                break;
            case 5:
                presenceStatus = Pica.texts[116];
                break;
            case 6:
                presenceStatus = Pica.texts[117];
                break;
            case 7:
                presenceStatus = Pica.texts[17];
                break;
            case 8:
                presenceStatus = Pica.texts[18];
                break;
            case 9:
                presenceStatus = Pica.texts[118];
                break;
            default:
                break;
        }

        // For listType 1 the presence line is blanked regardless of status.
        if (contact.listType == 1) {
            presenceStatus = " ";
        }

        String nickname = null;

        // Offline (7) and blocked (8) contacts show their nickname. Others show their status text.
        if (contact.status == 7 || contact.status == 8) {
            nickname = contact.nickname;
        } else {
            nickname = contact.statusText;
        }

        Pica.showMessage(Pica.texts[139], Pica.texts[146] + contact.id.substring(0, contact.id.indexOf('@')).replace('%', '@') + "\n"
                + Pica.texts[147] + nickname + "\n" + Pica.texts[148] + presenceStatus, Pica.mainScreen);

    }

    /**
     * Method used to display the about message notification
     */
    public final void showAbout() {
        Pica.showMessage(Pica.texts[136], aboutText, Pica.mainScreen);
    }

    /**
     * true moves to stage 16. false moves to stage 7 and turns on auto login. Both paths
     * disconnect behind the progress screen.
     */
    public static void setOnline(boolean b) {
        try {

            if (b == true) {

                Pica.stage = 16;

            } else {

                Pica.stage = 7;
                Pica.autoLogin = true;

            }

            Pica.display.setCurrent(Pica.progressScreen);
            Pica.progressScreen.start();
            Pica.server.disconnect();
            // The progress screen is shown again after disconnect. It is restarted only if it is
            // no longer running, so it is never started twice.
            Pica.display.setCurrent(Pica.progressScreen);
            if (!Pica.progressScreen.running) {
                Pica.progressScreen.start();

            }

        } catch (Exception ex) {
        }
    }

    private void confirmAddContact() {

        if (onlineGroup.items.getItemCount() > 0) {
            ScrollList.showAlert(Pica.texts[35], Pica.texts[149], addConfirmCommand, addDeclineCommand);
        } else {
            ScrollList.showAlert(Pica.texts[35], Pica.texts[150], addConfirmCommand, addDeclineCommand);
        }
    }

    /**
     * Chat is refused for inactive contacts with status 7 or 8, for inactive contacts while the
     * stage is 9, and for one's own id.
     */
    private void openChat() {
        final Session contact = (Session) userData;

        if (contact == null) {
            return;
        }

        if (contact.status == 7 && contact.active == false) {
            Pica.showMessage(Pica.texts[8], 3000, Pica.mainScreen);
            return;
        }

        if (contact.status == 8 && contact.active == false) {
            Pica.showMessage(Pica.texts[9], 3000, Pica.mainScreen);
            return;
        }

        if (Pica.stage == 9 && contact.active == false) {
            Pica.showMessage(Pica.texts[151], 3000, Pica.mainScreen);
            return;
        }

        String eMail = Pica.account.login.replace('@', '%') + "@" + ServerInfo.domain;

        if (contact.id.equals(eMail)) {
            Pica.showMessage(Pica.texts[156], Pica.mainScreen);
            return;
        }

        if (contact.pending) {
            contact.pending = false;
        }

        // Only one ListPage is kept. Any previous one is closed before the new one is created.
        if (Pica.listPage != null) {
            Pica.listPage.close();
            Pica.listPage = null;

        }

        Pica.listPage = new ListPage(contact);

        // move any queued chat rows to listpage also

        for (int x = 0; x < Pica.contacts.getItemCount(); x++) {
            Entry f = Pica.contacts.entryAt(x);

            if (f != null && f.type == 1) {
                if (f.from.indexOf(contact.id) >= 0) {
                    Pica.listPage.append(f);
                    Pica.listPage.append(new TextRow());

                }
            } else if (f != null && f.from.indexOf(contact.id) >= 0) {
                Pica.listPage.append(f);
                Pica.listPage.append(new TextRow());
                Pica.contacts.removeEntry(f);

            }
        }

        Pica.listPage.refresh();

        // A page is appended only when the last page is not already a ListPage.
        if (!(Pica.mainScreen.pages.lastElement() instanceof ListPage)) {
            Pica.mainScreen.pages.addElement(Pica.listPage);
        }

        // The first updater in the recent list is taken for this page, resumed if paused, and
        // rotated to the end of the list.
        if (Pica.recentList.size() > 0) {
            Pica.listPage.updater = (Updater) Pica.recentList.elementAt(0);
            Pica.sortMode = Updater.currentMode;

            if (Pica.listPage.updater.paused) {
                Pica.listPage.updater.resume();
            }

            Pica.recentList.removeElementAt(0);
            Pica.recentList.addElement(Pica.listPage.updater);

        }

        Pica.mainScreen.showPage(Pica.mainScreen.pages.size() - 1);
        Pica.display.setCurrent(Pica.mainScreen);
    }

    /**
     * Walks the rows as paint does, without drawing, to set userData for the selected row and
     * itemCount to the total row count. Every group is one row, plus one row per contact in an
     * expanded group. For example, A expanded with 2 contacts and B collapsed gives rows A, c1,
     * c2, B, so itemCount is 4.
     */
    public final void onPause() {
        int dr = rowsPerPage;
        int renderedCount = 0;

        if (getItems().size() == 0) {
            return;
        }

        for (int g = 0; g < getItems().size(); g++) {
            GroupItem group;
            group = (GroupItem) getItems().elementAt(g);

            // Collapsed groups above the window only advance the row counter.
            if (!group.expanded && renderedCount < firstVisible) {
                renderedCount++;
                continue;
            }
            if (dr > 0 && renderedCount >= firstVisible) {
                if (selected == renderedCount) {
                    userData = (GroupItem) getItems().elementAt(g);
                }

                dr--;
            }

            if (group.expanded) {
                int iCount = group.items.getItemCount();
                for (int c = 0; c < iCount; c++) {

                    if ((renderedCount + c + 1) >= firstVisible) {
                        if (dr > 0) {
                            if (selected == (renderedCount + c + 1)) {

                                userData = (Session) group.items.getItems().elementAt(c);
                            }
                            dr--;
                        }
                    }
                }
                renderedCount += iCount;
            }

            renderedCount++;
        }

        itemCount = renderedCount;
    }

    /**
     * A banner group (kinds 18, 9, 16, 17) is one logical row, but its icon covers visibleRows
     * rows. The row total used for scrolling is therefore itemCount - 1 + visibleRows.
     */
    public final void paint(Graphics g) {

        int yoffset = headerHeight;

        int _rowsPerPage = rowsPerPage;
        boolean scrollbarSpace = (itemCount - 1 + visibleRows) > _rowsPerPage || firstVisible > 0;

        int renderedCount = 0;

        if (getItems().size() == 0) {
            return;
        }

        for (int index = 0; index < getItems().size(); index++) {
            GroupItem group;
            group = (GroupItem) getItems().elementAt(index);

            if (!group.expanded && renderedCount < firstVisible) {
                renderedCount++;
                continue;
            }

            if (_rowsPerPage > 0 && renderedCount >= firstVisible) {

                if (selected == renderedCount) {

                    if (group.kind == 18
                            || group.kind == 9
                            || group.kind == 16
                            || group.kind == 17) {

                        int displayHeight = group.icon.getHeight();

                        drawSelectionBox(g, yoffset, displayHeight, scrollbarSpace);
                    } else {
                        ScrollList.drawPanel(g, yoffset, Pica.rowHeight, scrollbarSpace);
                    }
                    userData = (GroupItem) getItems().elementAt(index);
                }

                // The item is drawn at the vertical centre of its row.
                group.drawItem(g, (yoffset + Pica.rowHeight / 2));

                // draw label for signature image
                if (selected == renderedCount) {

                    if (group.kind == 18
                            || group.kind == 9
                            || group.kind == 16
                            || group.kind == 17) {

                        int displayWidth = group.icon.getWidth();
                        int displayHeight = group.icon.getHeight();

                        // x carries the row's top y, used to centre the tooltip on the icon.
                        int x = yoffset;

                        int drawX = (Pica.screenWidth - Widget.gap - displayWidth) / 2;

                        int previousColor;

                        previousColor = g.getColor();

                        String infoTooltip;

                        // Tooltip text: texts[207] for kind 9, texts[208] for 18, texts[209] for
                        // the rest (16 and 17).
                        if (group.kind == 9) {
                            infoTooltip = Pica.texts[207];
                        } else if (group.kind == 18) {

                            infoTooltip = Pica.texts[208];
                        } else {
                            infoTooltip = Pica.texts[209];
                        }
                        g.setColor(255, 255, 225);

                        g.fillRect(drawX + displayWidth / 2 - Pica.font.stringWidth(infoTooltip) / 2 - 5, x + displayHeight / 2 - Pica.font.getHeight() / 2 - 5, Pica.font.stringWidth(infoTooltip) + 10, Pica.font.getHeight() + 5);

                        g.setColor(0, 0, 0);

                        g.drawRect(drawX + displayWidth / 2 - Pica.font.stringWidth(infoTooltip) / 2 - 5, x + displayHeight / 2 - Pica.font.getHeight() / 2 - 5, Pica.font.stringWidth(infoTooltip) + 10, Pica.font.getHeight() + 5);

                        g.setColor(0x00000000);

                        g.drawString(infoTooltip, drawX + displayWidth / 2, x + displayHeight / 2, Graphics.HCENTER | Graphics.BASELINE);

                        // The caller's colour is restored so later rows draw in their own colour.
                        g.setColor(previousColor);

                    }
                }

                _rowsPerPage--;
                yoffset += Pica.rowHeight;

            }

            if (group.expanded) {
                int iCount = group.items.getItemCount();

                for (int c = 0; c < iCount; c++) {

                    if ((renderedCount + c + 1) >= firstVisible) {

                        if (_rowsPerPage > 0) {
                            if (selected == (renderedCount + c + 1)) {
                                ScrollList.drawPanel(g, yoffset, Pica.rowHeight, scrollbarSpace);

                                userData = (Session) group.items.getItems().elementAt(c);
                            }
                            Session contact;
                            contact = (Session) group.items.getItems().elementAt(c);
                            contact.drawItem(g, (yoffset + Pica.rowHeight / 2));

                            _rowsPerPage--;
                            yoffset += Pica.rowHeight;

                        }

                    }
                }
                renderedCount += iCount;
            }

            renderedCount++;
        }

        int vlength = rowsPerPage;

        if (scrollbarSpace) {
            // The track is screenHeight - 50 pixels, and integer division truncates. Example:
            // screenHeight 320, rowHeight 20, 20 rows, firstVisible 5. The track is 270 and the
            // content is 400 pixels. The offset is 100 * 270 / 400 = 67 and the length is 292 *
            // 270 / 400 = 197.
            thumbOffset = Pica.rowHeight * firstVisible * (Pica.screenHeight - 28 - 22) / ((itemCount - 1 + visibleRows) * Pica.rowHeight);

            thumbLength = (Pica.screenHeight - 28) * (Pica.screenHeight - 28 - 22) / ((itemCount - 1 + visibleRows) * Pica.rowHeight);

            // Shortens the thumb so that it ends above the bottom arrow.
            if ((39 + thumbLength + thumbOffset) >= Pica.screenHeight - 11) {
                thumbLength = Pica.screenHeight - 11 - (thumbOffset + 28 + 11);
            }

            if (itemCount - 1 + visibleRows > vlength && firstVisible == 0) {

                ScrollList.drawScrollbar(g, Pica.screenWidth - 11, 39, 10, Pica.screenHeight - 28 - 22, (itemCount - 1 + visibleRows) * Pica.rowHeight, maxVisibleRows, thumbOffset, thumbLength);

            } else {

                ScrollList.drawScrollbar(g, Pica.screenWidth - 11, 39, 10, Pica.screenHeight - 28 - 22, (itemCount - 1 + visibleRows) * Pica.rowHeight, ((itemCount - 1 + visibleRows) - firstVisible) * Pica.rowHeight, thumbOffset, thumbLength);
            }

            g.setColor(0x00000000);

            ScrollList.drawArrows(g, Pica.screenWidth - 11, 28, Pica.screenHeight - 11);

        } else {
            thumbOffset = 0;

            thumbLength = 0;

        }

    }

    /**
     * Banner kinds act on their title: 9 browses, 16 dials, 17 shows an alert, and 18 sends an SMS
     * on a background thread. The visit report is sent only after the action did not throw. Other
     * groups toggle expansion. A contact opens a chat.
     */
    public final void onFocus() {

        if (userData instanceof GroupItem) {
            GroupItem group = (GroupItem) userData;
            StringBuffer buf = new StringBuffer();
            buf.append("<advisit from='");
            buf.append(Pica.account.login);
            buf.append("' dbid='");
            buf.append(group.detail);
            buf.append("' sale='");
            buf.append(group.info);
            buf.append("'/>");

            if (group.kind == 9) {

                try {
                    Pica.sender().browse(group.title);
                } catch (Exception e) {
                    Pica.showMessage(Pica.texts[35], Pica.texts[215] + group.title, Pica.display.getCurrent());
                    return;
                }

                Pica.server.send(buf.toString());
                return;

            } else if (group.kind == 16) {

                try {
                    Pica.sender().dial(group.title);
                } catch (Exception e) {
                    Pica.showMessage(Pica.texts[35], Pica.texts[214] + group.title, Pica.display.getCurrent());
                    return;
                }

                Pica.server.send(buf.toString());
                return;
            } else if (group.kind == 17) {

                Pica.showAlert(group.title, (byte) -1);

                Pica.server.send(buf.toString());

                return;
            } else if (group.kind == 18) {

                // run() reads selectedContact, not userData, so selectedContact must be set before
                // this point.
                new Thread(this).start();

                Pica.server.send(buf.toString());

                return;
            } else {

                // Read before toggling, so the old command set is known when it is swapped for the
                // new one.
                int contactCount = Pica.updater.getCommandCount();

                ((GroupItem) userData).expanded = !((GroupItem) userData).expanded;

                updateCommands(Pica.mainScreen, contactCount, getCommandCount());
            }
        } else if (userData instanceof Session) {
            openChat();
        }
    }

    /**
     * Moves up by rowsPerPage - 1, so one row stays in view. For example, with rowsPerPage 8 and
     * firstVisible 10, firstVisible becomes 3 and selected becomes 10.
     */
    public final void pageUp() {
        if (items.size() == 0) {
            return;
        }

        firstVisible -= rowsPerPage - 1;

        if (firstVisible < 0) {
            firstVisible = 0;
            selected = firstVisible;
            return;
        }

        selected = firstVisible + rowsPerPage - 1;
    }

    public final void pageDown() {
        if (itemCount == 0) {
            return;
        }

        // Pages only while rows remain below the window. Otherwise it just selects the last row.
        if (firstVisible + rowsPerPage < itemCount - 1 + visibleRows) {
            firstVisible += rowsPerPage - 1;

            if (firstVisible >= itemCount) {
                firstVisible = itemCount - 1;
            }

            selected = firstVisible;
            return;
        }
        selected = itemCount - 1;
    }

    /**
     * Collapses all groups and resets the selection.
     */
    public final void onShow() {

        for (int m = 0; m < getItems().size(); m++) {
            if (getItem(m) instanceof GroupItem) {
                ((GroupItem) getItem(m)).expanded = false;
            }
        }
        selected = 0;
        firstVisible = 0;
    }

    public final void onHide() {
        for (int m = 0; m < getItems().size(); m++) {
            if (getItem(m) instanceof GroupItem) {
                ((GroupItem) getItem(m)).expanded = true;
            }
        }
    }

    /**
     * Precedence for the active flag: resetActive beats pending, and pending beats b. For example,
     * pending and resetActive both set gives active false, and resetActive is consumed. The
     * contact is then added to the group for the resulting state. The caller must already have
     * removed it from its old group.
     */
    public final void setBlockedFlag(Session z, boolean b) {
        if (b) {
            z.active = true;
        } else {
            z.active = false;
        }

        if (z.pending) {
            z.active = true;
        }

        if (z.resetActive) {
            z.resetActive = false;
            z.active = false;
        }

        addToGroup(z, groupOf(z));
    }

    /**
     * Reclassifies a contact from a presence update. A negative status means it is derived from
     * the presence strings. The contact must leave its current group before update() changes the
     * status and active flag, because groupOf picks the group from those fields. setBlockedFlag
     * then adds it to the group for its new state.
     */
    public final void applyPresence(Session contact, String type, String show, String statusText, String subscription, byte status, String nickname) {

        int previousCount = ChatScreen.activeList.getCommandCount();

        // a negative status is derived from the presence strings
        if (status < 0) {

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

                // A type of "unavailable" overrides whatever the show value gave, so the status
                // ends as 7.
                if (type != null && type.equals("unavailable")) {
                    status = 7;
                }
            }
        }

        // Taken before removeFromGroup and update, so it is the group the contact was in. The
        // resort check below compares it with the new group.
        GroupItem previousGroup = groupOf(contact);

        // Saved because setBlockedFlag recomputes active from this value, the pending flag and
        // resetActive.
        boolean b = contact.active;

        removeFromGroup(contact);

        contact.update(contact.id, type, show, nickname, contact.uid, statusText, subscription, status, contact.listType);

        String displayName;

        if (contact.status != 7 && contact.status != 8) {
            displayName = contact.statusText;
        } else {
            displayName = contact.nickname;
        }

        contact.layout = ChatScreen.layoutText(displayName, ChatScreen.textWidth);

        setBlockedFlag(contact, b);

        if (((previousGroup.kind == 3) || (previousGroup.kind == 4)) && (groupOf(contact).kind == 2) && Pica.account.sortContacts == true) {
            Pica.resortPending = true;
        }

        if ((Pica.display.getCurrent() instanceof ChatScreen) && ChatScreen.activeList instanceof ListPage) {
            if (Pica.listPage.chatContact.id.equals(contact.id)) {
                Pica.listPage.chatContact = contact;

                Canvas canvas = (Canvas) Pica.mainScreen;

                canvas.repaint();
            }
        }

        this.onPause();

        // Removing or moving a contact can leave fewer rows than before. The selection is clamped
        // to the last row and userData is recomputed for that row.
        if (selected > itemCount - 1) {
            selected = itemCount - 1;
            onPause();
        }

        int currentCount = getCommandCount();

        Pica.updater.onResume();

        // only update the menus if they have changed
        if (currentCount != previousCount) {
            ChatScreen.activeList.removeCommands(Pica.mainScreen, previousCount);
            ChatScreen.activeList.addCommands(Pica.mainScreen, currentCount);
        }

        Canvas canvas = (Canvas) Pica.mainScreen;

        canvas.repaint();
    }

    /**
     * The group is found from the contact's current status and active flag. Call this before
     * changing either field, or the contact is looked for in the wrong group.
     */
    public final void removeFromGroup(Session z) {
        GroupItem group = groupOf(z);
        ItemList list = group.items;
        list.removeItem(z);
    }

    private static void addToGroup(Session z, GroupItem group) {
        ItemList list = group.items;
        list.addItem(z);
    }

    public final void removeCommands(ChatScreen c, int last) {
        c.removeCommand(infoCommand);
        c.removeCommand(chatCommand);
        c.removeCommand(blockCommand);
        c.removeCommand(settingsCommand);
        c.removeCommand(aboutCommand);
        c.removeCommand(aboutOkCommand);

        if (last == 6) {
            c.removeCommand(connectCommand);
        } else if (last == 5) {
            c.removeCommand(connectCommand);
        } else if (last == 1) {
            c.removeCommand(openChatCommand);
            c.removeCommand(blockOrUnblockCommand);
            c.removeCommand(detailsCommand);
        } else if (last == 2) {
            c.removeCommand(openChatCommand);
            c.removeCommand(detailsCommand);
            c.removeCommand(smsInviteCommand);
            c.removeCommand(toggleCommand);
        } else if (last == 3) {
            c.removeCommand(detailsCommand);
            c.removeCommand(smsInviteCommand);
            c.removeCommand(toggleCommand);
        } else if (last == 4) {
            c.removeCommand(toggleCommand);
            c.removeCommand(detailsCommand);
            c.removeCommand(showContactInfoCommand);
        }
    }

    public final void addCommands(ChatScreen c, int current) {
        c.addCommand(infoCommand);
        c.addCommand(chatCommand);
        c.addCommand(blockCommand);
        c.addCommand(settingsCommand);
        c.addCommand(aboutCommand);
        c.addCommand(aboutOkCommand);

        if (current == 6) {
            c.addCommand(connectCommand);
        } else if (current == 5) {
            c.addCommand(connectCommand);
        } else if (current == 1) {
            c.addCommand(openChatCommand);
            c.addCommand(blockOrUnblockCommand);
            c.addCommand(detailsCommand);
        } else if (current == 2) {
            c.addCommand(openChatCommand);
            c.addCommand(detailsCommand);
            c.addCommand(smsInviteCommand);
            c.addCommand(toggleCommand);
        } else if (current == 3) {
            c.addCommand(detailsCommand);
            c.addCommand(smsInviteCommand);
            c.addCommand(toggleCommand);
        } else if (current == 4) {
            c.addCommand(toggleCommand);
            c.addCommand(detailsCommand);
            c.addCommand(showContactInfoCommand);
        }

        c.setCommandListener(c);
    }

    /**
     * Restarts the scrolling timer for the selected contact when its text is
     * wider than the row.
     */
    public final void onResume() {
        Widget widget;
        int renderedCount = 0;
        Session contact;

        for (int g = 0; g < getItems().size(); g++) {
            widget = (Widget) getItems().elementAt(g);

            renderedCount++;

            if (widget instanceof Session) {

                contact = (Session) widget;
                Pica.blinkItem = null;

                if (Pica.blinkTimer != null) {
                    Pica.blinkTimer.cancel();
                    Pica.blinkTimer = null;
                }

                if (userData == contact) {

                    if (Pica.font.stringWidth(contact.displayText) + Widget.thirdSlotX >= Pica.screenWidth - 12 - ChatScreen.margin) {
                        Pica.blinkItem = contact;
                        Pica.blinkItem.scrollX = Widget.thirdSlotX;
                        Pica.blinkTimer = new Timer();
                        BlinkTask blinkTask = new BlinkTask();
                        Pica.blinkTimer.schedule(blinkTask, 1000, 200);
                        return;
                    } else {
                        Pica.blinkItem = null;
                    }
                }

            } else if (widget instanceof GroupItem) {
                GroupItem group = (GroupItem) widget;

                for (int c = 0; c < group.items.getItemCount(); c++) {
                    contact = (Session) group.items.getItem(c);

                    Pica.blinkItem = null;

                    if (Pica.blinkTimer != null) {
                        Pica.blinkTimer.cancel();
                        Pica.blinkTimer = null;
                    }

                    if (userData == contact) {

                        if (Pica.font.stringWidth(contact.displayText) + Widget.thirdSlotX >= Pica.screenWidth - 12 - ChatScreen.margin) {
                            Pica.blinkItem = contact;
                            Pica.blinkItem.scrollX = Widget.thirdSlotX;
                            Pica.blinkTimer = new Timer();
                            BlinkTask blinkTask = new BlinkTask();
                            Pica.blinkTimer.schedule(blinkTask, 1000, 200);
                            return;
                        } else {
                            Pica.blinkItem = null;
                        }
                    }
                }

            }

            // Scanning stops after more than rowsPerPage top-level entries.
            if (renderedCount > rowsPerPage) {
                break;
            }
        }
    }

    /**
     * Item 0 is onlineGroup because the constructor adds it first. Any exception, including an
     * empty list, counts as 0.
     */
    private int hasOnlineContacts() {
        try {
            GroupItem group = (GroupItem) getItem(0);
            ItemList e = group.items;

            if (e.getItemCount() <= 0) {
                return 0;
            } else {
                return 1;
            }
        } catch (Exception ex) {

        }
        return 0;
    }

    /**
     * Moves the selection up one row and wraps to the last row. If the last row is a tall banner,
     * it is scrolled to the top of the window.
     */
    public final void onFocusBlock() {
        if (getItems().size() == 0) {
            selected = -1;
            return;
        }
        selected--;

        if (selected < firstVisible) {
            firstVisible--;
        }

        if (selected < 0) {
            selected = itemCount - 1;

            if (firstVisible < 0) {
                firstVisible = 0;
            }

            int p = visibleRows;

            if (selected + p > firstVisible + rowsPerPage) {
                firstVisible = selected;
            }
        }
    }

    /**
     * Moves the selection down one row. A last row that needs visibleRows rows becomes the first
     * visible row so that all of it shows. Past the end, the selection wraps to the top.
     */
    public final void selectNext() {
        if (getItems().size() == 0) {
            selected = -1;
            return;
        }
        selected++;

        if (selected >= firstVisible + rowsPerPage) {
            firstVisible++;
        }

        int p = visibleRows;

        if (selected == itemCount - 1) {
            if (selected + p > firstVisible + rowsPerPage) {
                firstVisible = selected;
            }
        }

        if (selected >= itemCount) {
            selected = 0;
            firstVisible = 0;
        }
    }

    /**
     * drawShadow is true when a scrollbar is shown. The box is then narrowed by 11 pixels to keep
     * clear of the scrollbar. The border is 4 pixels taller than the fill.
     */
    private static void drawSelectionBox(Graphics g, int y, int itemHeight, boolean drawShadow) {

        int width;

        if (drawShadow == false) {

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
     * Runs on its own thread because opening and sending on the message connection can block. On
     * success the main screen is shown again. If the send fails, the current display is left as it
     * is.
     */
    public final void run() {

        final String url = "sms://" + selectedContact.title;

        MessageConnection conn = null;
        boolean error = false;

        try {
            conn = (MessageConnection) Connector.open(url);

            // Create a new message
            TextMessage msg = (TextMessage) conn.newMessage("text");

            // Add the content of the message
            msg.setPayloadText(selectedContact.body);

            // Send the message
            conn.send(msg);

        } catch (Exception ex) {
            error = true;
        }

        // Close the connection
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception ex) {
                error = true;
                Pica.display.setCurrent(Pica.mainScreen);
            }
        }

        if (!error) {
            Pica.display.setCurrent(Pica.mainScreen);
        }
    }
}
