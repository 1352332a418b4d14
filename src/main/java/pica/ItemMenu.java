package pica;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * List screen for a chat item. Allows opening the detail input
 * and editing the block list.
 */
public final class ItemMenu extends ListBase {

    /**
     * These start from baseOffset at class load but are recomputed on every paint, because the
     * header row may come and go.
     */
    public static int listHeight = Pica.screenHeight - MainCanvas.baseOffset;
    public static int listTop = MainCanvas.baseOffset;
    private int anchor = 0;

    /**
     * Vertical pixels scrolled
     */
    public int scrollOffset = 0;
    /**
     * Total content height
     */
    public int contentHeight = 0;
    Command backCommand; // closes this menu
    Command openCommand; // opens the detail input
    Command blockCommand; // asks to block
    Command unblockCommand; // asks to unblock
    Command confirmBlockCommand; // confirms block
    Command cancelBlockCommand; // dismisses the block prompt
    Command confirmUnblockCommand; // confirms unblock
    Command cancelUnblockCommand; // dismisses the unblock prompt
    /**
     * The chat item this menu is for.
     */
    public ListEntry session;
    private MainCanvas screen;

    /**
     * Optional header item; shifts the list down when present.
     */
    Updater updater;

    /**
     * Creates the item menu.
     * @param contact the item
     */
    public ItemMenu(ListEntry contact) {
        // Also sets the static ListBase.visibleRows for all lists.
        super(Pica.screenHeight);

        session = contact;

    }

    /**
     * Registers commands for this menu.
     * @param s the current screen
     * @param t the menu context type
     */
    public final void addCommands(MainCanvas s, int t) {
        this.screen = s;

        // Closing sits on the back key. The four prompt commands are
        // only created here; the dialogs add them.
        backCommand = new Command(Pica.messages[85], Command.BACK, 0);
        openCommand = new Command(Pica.messages[91], Command.SCREEN, 1);
        blockCommand = new Command(Pica.messages[55], Command.SCREEN, 2);
        unblockCommand = new Command(Pica.messages[56], Command.SCREEN, 2);
        confirmBlockCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
        cancelBlockCommand = new Command(Pica.messages[1], Command.BACK, 0);
        confirmUnblockCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
        cancelUnblockCommand = new Command(Pica.messages[1], Command.BACK, 0);
        s.addCommand(backCommand);
        s.addCommand(openCommand);
        // Same condition as commandSet: type 8 items show unblock, the others show block, and
        // items with a non-zero status show neither.
        if (session.iconIndex != 8 && session.style == 0) {
            s.addCommand(blockCommand);
        } else if (session.iconIndex == 8 && session.style == 0) {
            s.addCommand(unblockCommand);
        }
        s.setCommandListener(s);
    }

    /**
     * Removes all commands.
     * @param s the current screen
     * @param t the menu context type
     */
    public final void removeCommands(MainCanvas s, int t) {
        // Only these four are added to the screen; the prompt commands belong to the dialogs and
        // are just dropped. After this, onCommand no longer matches any command.
        s.removeCommand(backCommand);
        s.removeCommand(openCommand);
        s.removeCommand(blockCommand);
        s.removeCommand(unblockCommand);

        backCommand = null;
        openCommand = null;
        blockCommand = null;
        unblockCommand = null;
        confirmBlockCommand = null;
        cancelBlockCommand = null;
        confirmUnblockCommand = null;
        cancelUnblockCommand = null;
    }

    /**
     * Swaps the block and unblock commands.
     * @param s the current screen
     * @param t 1 shows the unblock command, otherwise the block command
     * @param u unused
     */
    public final void switchCommands(MainCanvas s, int t, int u) {
        if (t == 1) {
            s.removeCommand(blockCommand);
            s.addCommand(unblockCommand);

        } else {
            s.addCommand(blockCommand);
            s.removeCommand(unblockCommand);

        }
    }

    /**
     * Returns the command mode for this menu.
     * @return the command mode
     */
    public final int commandSet() {
        return (session.iconIndex != 8 && session.style == 0) ? 1 : 2;
    }

    /**
     * Dispatches command actions.
     * @param c the command
     */
    public final void onCommand(Command c) {
        if (c == this.backCommand) {
            if (Pica.refreshTimer != null) {
                Pica.refreshTimer.cancel();
                Pica.refreshTimer = null;
                Pica.tabCanvas.tapArmed = false;
            }

            Pica.tabCanvas.selectTab(0);
            Pica.display.setCurrent(Pica.tabCanvas);

            // Pops the top of the screen stack, so this menu's screen must be the last entry.
            // chatWindow is nulled, so this menu must not be used after closing.
            Pica.tabCanvas.screens.removeElementAt(Pica.tabCanvas.screens.size() - 1);

            Pica.chatWindow.clear();
            Pica.chatWindow = null;

            if (session.chatting) {
                session.chatting = false;
            }

            return;
        }

        // open detail input
        if (c == openCommand) {
            openDetail();

            return;
        }

        // ask to block
        if (c == blockCommand) {
            confirmBlock();

            return;
        }

        // ask to unblock
        if (c == unblockCommand) {
            confirmUnblock(screen);

            return;
        }

        // block contact
        if (c == confirmBlockCommand) {
            // confirmBlock prepared the wait screen in mode 1 before the dialog, so it can be
            // started right after the request. A failure leaves the dialog on screen.
            try {
                Pica.worker.modifyRosterItem(session.key, "block");
                Pica.display.setCurrent(Pica.progressScreen);
                Pica.progressScreen.startAnimation();
            } catch (Exception e) {
            }

            return;
        }

        // dismiss prompt
        if (c == cancelBlockCommand || c == cancelUnblockCommand) {
            Pica.display.setCurrent(Pica.tabCanvas);

            return;
        }

        // unblock contact
        if (c == confirmUnblockCommand) {
            try {
                Pica.worker.modifyRosterItem(session.key, "unblock");
                Pica.display.setCurrent(Pica.progressScreen);
                Pica.progressScreen.startAnimation();

            } catch (Exception e) {
            }

            return;
        }
    }

    /**
     * Paints the menu list.
     * @param g graphics for this screen
     */
    public final void paint(Graphics g) {
        if (updater != null) {
            MainCanvas.baseOffset = ListBase.headerHeight + Pica.rowHeight;
        } else {
            MainCanvas.baseOffset = ListBase.headerHeight;
        }

        listHeight = Pica.screenHeight - MainCanvas.baseOffset;
        listTop = MainCanvas.baseOffset;
        // topIndex is reset and then set to the first focusable row that is at least partly inside
        // the viewport.
        topIndex = -1;

        if (items == null || items.size() == 0) {
            drawEmptyMessage(g);

            return;
        } else {
            for (int i = 0; i < items.size(); i++) {
                Widget r = (Widget) items.elementAt(i);

                if (i == cursor) {
                    r.selected = true;
                } else {
                    r.selected = false;
                }

                if ((r.topY + (r.lineCount * r.lineStep)) > scrollOffset) {
                    // One extra line height below the viewport is allowed, so a partly shown
                    // bottom row is still painted.
                    if (r.topY < scrollOffset + listHeight + r.lineStep) {
                        if (r.visible) {
                            topIndex = (topIndex == -1) ? i : topIndex;
                        }

                        r.paint(g, scrollOffset);
                    }
                }
            }

            if (contentHeight > listHeight) {
                // 11 pixels are kept at each end for the arrow images. Example: screen 320,
                // listTop 30, content 600, listHeight 290 and scrollOffset 100 give a 268 track, a
                // knob top of 268*100/600 = 44 and a height of 268*290/600 = 129.
                int trackHeight = (Pica.screenHeight - listTop - 11 - 11);
                int top = ((trackHeight * scrollOffset) / contentHeight);
                int h = (trackHeight * listHeight) / contentHeight;

                ListBase.drawScrollbar(g, Pica.screenWidth - 11, listTop + 11, 10, Pica.screenHeight - listTop - 11 - 11, contentHeight, listHeight, top, h);

                g.setColor(0x000000);

                ListBase.drawArrows(g, Pica.screenWidth - 11, listTop, Pica.screenHeight - 11);
            }
        }
    }

    private static void drawEmptyMessage(Graphics g) {
        String text = Pica.messages[93];

        // A message that fits on one line is centred; otherwise it is wrapped by hand at
        // screenWidth - 5.
        if (Pica.font.stringWidth(text) <= Pica.screenWidth) {
            g.drawString(text, Pica.screenWidth / 2, listTop + 10, Graphics.TOP | Graphics.HCENTER);

            return;
        } else {
            char chars[] = text.toCharArray();
            g.setColor(0);
            int charWidth = 0;
            int x = 2;
            int y = listTop + 10;
            // The line height is at least 22 pixels even with a smaller font.
            int lineHeight = (22 > Pica.font.getHeight()) ? 22 : Pica.font.getHeight() + 1;
            Vector lines = new Vector();
            boolean wrapped = false;

            lines.addElement(new StringBuffer(""));

            for (int i = 0; i < text.length(); i++) {
                // A newline forces a new line and is not drawn itself.
                if (chars[i] == '\n') {
                    lines.addElement(new StringBuffer(""));

                    continue;
                }

                if (lines.size() != 1) {
                    x = ListBase.margin;
                }
                charWidth = Pica.font.charWidth(chars[i]);

                StringBuffer line = (StringBuffer) lines.lastElement();
                int index = line.length();
                int lineWidth = Pica.font.stringWidth(line.toString());

                // When a word character would overflow, the trailing word after the last non-word
                // character moves to a new line. delete(j, index) also removes that separator.
                if (x + lineWidth + charWidth > Pica.screenWidth - 5) { // width has exceeded menu and not enough room for next char
                    if (Pica.isLetter(chars[i])) {
                        for (int j = index - 1; j >= 0; j--) {
                            if (Pica.isLetter(line.charAt(j))) {
                                continue;
                            }

                            lines.addElement(new StringBuffer(""));
                            ((StringBuffer) lines.lastElement()).append(line.toString().substring(j + 1));
                            ((StringBuffer) lines.lastElement()).append(chars[i]);
                            line.delete(j, index);
                            wrapped = true;

                            break;
                        }

                        // No break point was found in the line. On the first line the whole block
                        // moves down one line and is indented instead of being split.
                        if (!wrapped) { // the entire line has been exhausted with no spot for break
                            if ((lines.size() != 1) || (x == ListBase.margin)) { // already wrapped: start a new line
                                lines.addElement(new StringBuffer(""));
                                ((StringBuffer) lines.lastElement()).append(chars[i]);
                            } else { // first line: move down and indent
                                y += lineHeight;
                                x = ListBase.margin;

                                ((StringBuffer) lines.lastElement()).append(chars[i]);
                            }
                        }

                        wrapped = false;
                    } else { // not a word character
                        lines.addElement(new StringBuffer(""));
                        ((StringBuffer) lines.lastElement()).append(chars[i]);
                    }
                } else { // width has not exceeded menu
                    ((StringBuffer) lines.lastElement()).append(chars[i]);
                }
            }

            // Every line is drawn at the last value of x.
            for (int i = 0; i < lines.size(); i++) {
                g.drawString(((StringBuffer) lines.elementAt(i)).toString(), x, y, Graphics.TOP | Graphics.LEFT);

                y += lineHeight;
            }
        }
    }

    /**
     * Rows are stacked from startY with no gap; contentHeight is the bottom of the last row. This
     * must run after the items change and before painting or scrolling, which read top and
     * contentHeight.
     */
    public final void layoutItems() {
        int top = ListBase.startY;

        for (int i = 0; i < items.size(); i++) {
            Widget r = (Widget) items.elementAt(i);
            r.baseX = ListBase.margin;
            r.topY = top;

            top += r.lineCount * r.lineStep;
        }

        contentHeight = top;
    }

    public final void moveUp() {
        if (items == null) {
            return;
        }

        Widget row = null;

        if (items.size() == 0) {
            screen.headerFocused = true;
            cursor = -1;

            return;
        }

        if (cursor != -1) {
            row = (Widget) items.elementAt(cursor);

            // A selected row taller than the view is scrolled through 20 pixels at a time before
            // the cursor moves.
            if (row.topY < scrollOffset) {
                scrollOffset -= 20;

                return;
            }
        }

        // From the first row, headerFocused moves focus onto the header; activateSelected then activates
        // updater.
        if (cursor == 0) {
            screen.headerFocused = true;

            return;
        }

        int i = (cursor == -1) ? 0 : --cursor;

        for (; i >= 0; i--) {
            row = (Widget) items.elementAt(i);

            // If the row above is cut off at the top, the view scrolls and the pre-decremented
            // cursor is restored. The cursor only moves once the row is fully visible.
            if (row.topY < scrollOffset) {
                scrollOffset -= 20;

                if (cursor != -1) {
                    cursor++;
                }

                return;
            }

            if (ItemMenu.isSelectable(row)) {
                cursor = i;

                return;
            }
        }

        // No selectable row was found above, so the cursor goes back to where it was.
        if (cursor != -1) {
            cursor++;
        }
    }

    public final void moveDown() {
        if (items == null) {
            return;
        }

        Widget row = null;

        if (items.size() == 0) {
            cursor = -1;
            screen.headerFocused = false;

            return;
        }

        // While the header has focus, the first down press only returns focus to row 0.
        if (cursor == 0) {
            if (screen.headerFocused) {
                screen.headerFocused = false;

                return;
            }
        }

        if (cursor != -1) {
            row = (Widget) items.elementAt(cursor);

            if ((row.topY + (row.lineCount * row.lineStep)) > scrollOffset + listHeight) {
                scrollOffset += 20;

                return;
            }
        }

        if (cursor == items.size() - 1) {
            return;
        }

        for (int i = ++cursor; i < items.size(); i++) {
            row = (Widget) items.elementAt(i);

            // Mirror of moveUp: scroll first and undo the pre-increment until the next row fits.
            if ((row.topY + (row.lineCount * row.lineStep)) > scrollOffset + listHeight) {
                scrollOffset += 20;
                cursor--;

                return;
            }

            if (ItemMenu.isSelectable(row)) {
                cursor = i;

                return;
            }
        }

        cursor--;
    }

    public final void pageUp() {
        // Scrolls one view minus 20 pixels of overlap, e.g. offset 500 and view 290 give 230. At 0
        // it moves focus to the header instead.
        if (scrollOffset - listHeight > 0) {
            scrollOffset = scrollOffset - listHeight + 20;
        } else if (scrollOffset == 0) {
            screen.headerFocused = true;
        } else {
            scrollOffset = 0;
        }

        int firstVisibleRow = findFirstVisible();

        // If no selectable row is visible, findFirstVisible gives -1 and the cursor becomes -1.
        if (cursor > firstVisibleRow) {
            cursor = firstVisibleRow;
        }

        if (screen.headerFocused) {
            cursor = 0;
        }
    }

    public final void pageDown() {
        if (screen.headerFocused) {
            screen.headerFocused = false;
        }

        // Example: offset 0, view 290 and content 1000 give 270. Otherwise it clamps to the last
        // full view, and to 0 when the content is shorter than the view.
        if (scrollOffset + listHeight < contentHeight - listHeight) {
            scrollOffset = scrollOffset + listHeight - 20;
        } else {
            scrollOffset = contentHeight - listHeight;
        }

        if (scrollOffset <= 0) {
            scrollOffset = 0;
        }

        int firstVisibleRow = findFirstVisible();

        if (cursor < firstVisibleRow) {
            cursor = firstVisibleRow;
        }
    }

    public final void activateSelected() {
        // Header focus activates updater; exceptions, including a missing updater, are swallowed.
        if (screen.headerFocused) {
            try {
                updater.refresh();
            } catch (Exception e) {
            }

            return;
        }

        if (items == null || items.size() == 0 || cursor == -1) {
            openDetail();
            return;
        }

        Widget row = (Widget) items.elementAt(cursor);

        // Rows of kind 1 open the detail input, kind 2 rows activate themselves, and other kinds
        // do nothing.
        if (row.kind == 1) {
            openDetail();
        } else if (row.kind == 2) {
            row.activate();
        }
    }

    private void openDetail() {
        // Type 7 and 8 items and Pica.presence 9 show a notice instead of opening the input.
        if (session.iconIndex == 7) {
            Pica.showInfoAlert(Pica.messages[8], 3000, Pica.tabCanvas);

            return;
        }

        if (session.iconIndex == 8) {
            Pica.showInfoAlert(Pica.messages[9], 3000, Pica.tabCanvas);

            return;
        }

        if (Pica.presence == 9) {
            Pica.showInfoAlert(Pica.messages[94], 3000, Pica.tabCanvas);

            return;
        }

        String s = Pica.messages[95] + session.label;
        Pica.display.setCurrent(new ChatInputBox(s, session.key, null, Pica.tabCanvas, session));
    }

    private void confirmBlock() {
        // The wait screen gets the display current before the dialog; mode 1 is block and mode 2
        // is unblock.
        Pica.progressScreen.setState(1, Pica.display.getCurrent());

        ListBase.showAlert(Pica.messages[35], Pica.messages[96], confirmBlockCommand, cancelBlockCommand);
    }

    private void confirmUnblock(MainCanvas c) {
        Pica.progressScreen.setState(2, Pica.display.getCurrent());

        showAlertWithBack(Pica.messages[35], Pica.messages[97], confirmUnblockCommand, cancelUnblockCommand, c);
    }

    /**
     * Like ListBase.showAlert, but the dialog returns to the given screen instead of Pica.tabCanvas.
     */
    private static void showAlertWithBack(String t, String m, Command left, Command right, MainCanvas screen) {
        try {
            AlertForm a = new AlertForm(t, m);

            a.attachCommand(left);
            a.attachCommand(right);
            a.attachListener(screen);

            Pica.display.setCurrent(a);
        } catch (Exception e) {
        }
    }

    private static boolean isSelectable(Widget r) {
        // Kind 3 rows are skipped by cursor movement and paging.
        if (r.kind == 3) {
            return false;
        }

        return true;
    }

    private int findFirstVisible() {
        int c = items.size();

        for (int i = 0; i < c; i++) {
            Widget r = (Widget) items.elementAt(i);

            // A row counts only if its top is more than one line below scrollOffset. Returns -1
            // when none qualifies.
            if (((r.topY - r.lineStep) > scrollOffset) && ItemMenu.isSelectable(r)) {
                return i;
            }
        }

        return -1;
    }
}
