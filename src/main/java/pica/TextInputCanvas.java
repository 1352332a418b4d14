/*
 * Implements a full-screen text editor drawn on a Canvas, with its own wrapping, cursor,
 * scrollbar, bottom-bar menu and several keypad input modes. The text lives in a StringBuffer that
 * always ends in one extra space, so the cursor can sit after the last real character. wrapLines
 * splits that buffer into pixel-width lines, and the cursor is kept as a (line, column) pair that
 * getCursorOffset and setCursorIndex convert to and from a buffer offset. keyPressed sends each
 * key by mode to multi-tap, digit entry, a symbol grid or Pica.inputHelper, then repaints at once.
 * A background thread ends a pending multi-tap letter after about one second without keys.
 */
package pica;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextInputCanvas extends Canvas implements Runnable {

    /**
     * Always ends with one extra space, so length() - 1 is the user's character count and getText
     * strips the last character.
     */
    private StringBuffer text;
    private int width;
    private int height;
    /**
     * Wrapped pieces of text in order. Joined together they give the whole buffer, and there is
     * always at least one piece.
     */
    private Vector lines;
    private String title;

    private int maxLength;
    private final Font font;
    private final int lineHeight;
    private int titleBarHeight;

    private int lineCount;
    /**
     * 1-based index into lines. cursorCol is 0-based within that line, and the cursor sits before
     * the character at that column.
     */
    private int cursorLine;
    private int scrollbarX;
    private int scrollbarWidth;
    private int scrollTrackHeight;
    private int linesPerPage;
    private int thumbHeight;
    private int thumbY;
    /**
     * Track pixels per line, scaled by 100 so integer division keeps two decimal places.
     */
    private int thumbStep;
    private int padding;
    private int textTop;
    private int textWidth;
    private int cursorCol;
    /**
     * Column kept across up/down moves so a short line in between does not lose the column.
     */
    private int savedCol;

    private int bottomBarHeight;

    private boolean menuOpen;
    /**
     * Element 0 is the bar label shown when there are several items. Selectable items start at
     * index 1.
     */
    private Vector menuItems;
    private String hint, savedHint;
    private int menuWidth;
    private int menuPadding;
    private int menuHeight;
    private int menuItemHeight;
    private int menuSelected;

    /**
     * 0 lowercase multi-tap, 1 uppercase multi-tap, 2 digits, 3 symbol grid, 4 handled by
     * Pica.inputHelper. Star steps 0 to 4 and back to 0.
     */
    private byte mode;
    /**
     * -1 when no multi-tap letter is pending. Otherwise it is the index of the letter the next
     * press of the same key substitutes.
     */
    private byte multiTapIndex;
    private boolean running;
    private final int timeoutMs;
    /**
     * Shared with the timer thread, and reset on each multi-tap press.
     */
    private int elapsedMs;

    /**
     * Index into keyChars of the highlighted symbol. keyRow is the grid row that contains it.
     */
    private int keyCursor;
    private char[] keyChars;
    private int keyCellWidth;
    private int keyCols;
    private int keyRowCount;
    private int keyRow;
    private int lastKey;
    /**
     * Y just under the caret row, set by drawText and passed to Pica.inputHelper.paint to place
     * its popup.
     */
    private int caretY;

    /**
     * In mode 4, once set, every key goes to the input helper before the normal switch is
     * consulted.
     */
    public boolean forwardKeys = false;

    public TextInputCanvas(String title, String text, int maxLength) {

        if (title == null) {
            title = "";
        }
        this.title = title;

        // The trailing space gives the cursor a cell after the last real character.
        if (text == null) {
            this.text = new StringBuffer(" ");
        } else {
            this.text = new StringBuffer(text + " ");
        }
        lines = new Vector();

        // Compares without the sentinel, e.g. "abc" with maxLength 2 gives 3 > 2 and throws.
        if ((this.text.length() - 1) > maxLength) { // Initial content exceeds maximum
            throw new IllegalArgumentException();
        }
        this.maxLength = maxLength;
        // Full-screen mode must be set before reading the size so width and height cover the whole
        // screen.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        font = Font.getDefaultFont();
        lineHeight = font.getHeight();
        timeoutMs = 1000;
        running = true;
        // The timer thread keeps looping while running is true.
        new Thread(this).start();
        // Sets every metric, the menu and the wrapped lines. paint relies on them.
        layout();
        // Each editor is joined to an input method of its own, so no half-typed Pinyin carries over.
        Pica.inputHelper = new PinyinIme();
        Pica.inputHelper.setOwner(this);
    }

    /**
     * Wraps greedily by pixel width. When adding character i overflows, the line ends before i and
     * i-- measures i again as the first character of the next line. E.g. textWidth 20 and 8-pixel
     * characters, "abcd " gives "ab", "cd", " ".
     */
    private void wrapLines() {
        lines.removeAllElements();

        String s = text.toString();
        int length = s.length();
        int lineWidth = 0;
        int begin = 0;
        char c;
        for (int i = 0; i < length; i++) {
            c = s.charAt(i);
            int charWidth = font.charWidth(c);
            lineWidth += charWidth;
            if (lineWidth > textWidth) {
                String line = s.substring(begin, i);
                lines.addElement(line);
                lineWidth = 0;
                begin = i;
                i--;
            }

            // Emits the remaining piece at the last character. The sentinel keeps length at least
            // 1, so lines is never left empty.
            if (i + 1 == length) { // end of string
                String line = s.substring(begin, length);
                lines.addElement(line);
            }
        }
        // Refreshes the scrollbar thumb size for the new line count.
        setLineCount(lines.size());
    }

    public final void setHint(String hint) {
        this.hint = hint;
    }

    private void layout() {
        menuItems = new Vector();
        bottomBarHeight = lineHeight + 2;
        menuPadding = 8;
        menuItemHeight = lineHeight + 2;
        // Placeholder label at index 0, replaced while the menu is open.
        addMenuItem(Pica.messages[163]);

        titleBarHeight = lineHeight + 2;
        thumbY = titleBarHeight;
        scrollbarWidth = 6;
        scrollbarX = width - scrollbarWidth;
        // The track fills the space between the title bar and the bottom bar.
        scrollTrackHeight = height - titleBarHeight - bottomBarHeight;
        cursorLine = 1;
        linesPerPage = scrollTrackHeight / lineHeight;
        padding = 2;
        textTop = titleBarHeight + padding;
        // Width left for text after the scrollbar and padding on both sides.
        textWidth = width - scrollbarWidth - (padding * 2);

        /* Input mode and symbol keypad grid */
        mode = 4;
        multiTapIndex = -1;
        int length;
        keyChars = new char[]{'.', ',', '?', '!', ':', ';', '\'', '"', '-', '_', '(', ')', '@', '/', '\\', '&', '%', '*', '+', '=', '<', '>', '#', '$', '~', '^', '[', ']', '{', '}', '|'};
        length = keyChars.length;
        for (int i = 0; i < length; i++) {
            // Cells are square: as wide as the widest symbol and never smaller than a text line.
            keyCellWidth = Math.max(font.charWidth(keyChars[i]), keyCellWidth);
        }
        if (keyCellWidth < lineHeight) {
            keyCellWidth = lineHeight;
        }
        keyCols = textWidth / keyCellWidth;
        // Rounds up, e.g. 31 symbols with 8 columns gives 3 full rows plus 1 row for the remaining
        // 7, so 4 rows.
        if ((keyChars.length % keyCols) == 0) {
            keyRowCount = keyChars.length / keyCols;
        } else {
            keyRowCount = (keyChars.length / keyCols) + 1;
        }

        wrapLines();
    }

    /**
     * Appending closes the popup and resizes it. Width and height count only items from index 1,
     * because index 0 is the bar label.
     */
    public final void addMenuItem(String menuItem) {
        menuItems.addElement(menuItem);
        menuOpen = false;
        menuWidth = 0;
        String item;
        for (int i = 1; i < (menuItems.size()); i++) {
            item = menuItems.elementAt(i).toString();
            menuWidth = Math.max(menuWidth, font.stringWidth(item));
        }
        // Adds padding on both sides of the widest item.
        menuWidth += (menuPadding * 2);
        menuHeight = (menuItems.size() - 1) * menuItemHeight;
        font.stringWidth(menuItems.firstElement().toString());
    }

    public final void drawBottomBar(Graphics g) {
        g.setFont(font);
        int y = height - bottomBarHeight;
        g.setColor(0xa5a5a5);
        g.fillRect(0, y, width, bottomBarHeight);
        g.setColor(0x666666);
        g.drawLine(0, y, width, y);
        int count = menuItems.size();

        // The popup sits directly above the bar. Item i is placed i rows up, so item 1 is nearest
        // the bar. The "+ i - 1" moves each row down by i - 1 pixels, e.g. y 300 and row height 16
        // put item 1 at 284 and item 2 at 269.
        if (menuOpen) {
            g.setColor(0xa5a5a5);
            g.fillRect(0, y - menuHeight, menuWidth, menuHeight);
            g.setColor(0);
            String item;
            for (int i = 1; i < count; i++) {
                if (menuSelected == i) {
                    g.setColor(0x888888);
                    g.fillRect(0, y - (menuItemHeight * i) + i - 1, menuWidth, menuItemHeight);
                    g.setColor(0xffffff);
                } else {
                    g.setColor(0);
                }
                item = menuItems.elementAt(i).toString();
                g.drawString(item, menuPadding, y - (menuItemHeight * i) + i - 1, Graphics.LEFT | Graphics.TOP);
            }

            g.setColor(0x666666);
            g.drawRect(0, y - menuHeight, menuWidth, menuHeight);
            g.setColor(0xffffff);
        } else {
            g.setColor(0);
        }
        int middleY = y + (bottomBarHeight / 2) - (lineHeight / 2) + 1;

        // Outside the grid, the left slot shows the only item itself when there is exactly one,
        // and the label when there are more. The centre shows the count without the sentinel, e.g.
        // "12/140".
        if (mode != 3) {
            if (count == 2) {
                g.drawString(menuItems.elementAt(1).toString(), 2, middleY, Graphics.LEFT | Graphics.TOP);
            } else {
                if (count > 2) {
                    g.drawString((menuItems.firstElement()).toString(), 2, middleY, Graphics.LEFT | Graphics.TOP);
                }
            }
            g.setColor(0);
            if (hint != null) {
                int hw = font.stringWidth(hint);
                g.drawString(hint, width - hw - 2, middleY, Graphics.LEFT | Graphics.TOP);
            }
            String s = (text.length() - 1) + "/" + maxLength;
            int sw = font.stringWidth(s);
            g.drawString(s, width / 2 - (sw / 2), middleY, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setColor(0);
            g.drawString(Pica.messages[164], 2, middleY, Graphics.LEFT | Graphics.TOP);
            String s = Pica.messages[85];
            int sw = font.stringWidth(s);
            g.drawString(s, width - sw - 2, middleY, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0);

        g.setFont(font);
        String state;
        // The mode name goes at the right edge of the title bar. Because titleBarHeight is
        // lineHeight + 2, its y works out to 0. The grid mode shows no name.
        switch (mode) {
            case 0:
                state = "abc";
                break;
            case 1:
                state = "ABC";
                break;
            case 2:
                state = "123";
                break;
            case 4:
                state = Pica.messages[165];
                break;
            default:
                state = "";
                break;
        }
        int sw = font.stringWidth(state);
        g.drawString(state, width - sw - 2, titleBarHeight - lineHeight - 2, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * The grid mode replaces the text, scrollbar and title. The bottom bar is drawn after the
     * text, so it covers any lines drawn below the track.
     */
    public final void paint(Graphics g) {
        clearBackground(g);
        if (mode == 3) {
            drawKeyGrid(g);
        } else {
            drawText(g);
            drawScrollbar(g);
            drawTitle(g);
        }
        drawBottomBar(g);
        // When fewer than two lines fit below the caret, caretY moves up three lines so the
        // helper's popup stays above the bar.
        if ((caretY + (lineHeight * 2)) > (height - bottomBarHeight)) {
            caretY -= (lineHeight * 3);
        }
        Pica.inputHelper.paint(g, caretY);
    }

    /**
     * Wraps a cell to a new row when it would pass textWidth, so each row holds keyCols cells and
     * matches the keyRow arithmetic in keyPressed. The highlighted cell is drawn inverted, and
     * each symbol is centred in its cell.
     */
    public final void drawKeyGrid(Graphics g) {
        int x;
        x = 0;
        int charWidth;
        int row = 0;
        g.setColor(0);
        g.setFont(font);
        for (int i = 0; i < keyChars.length; i++) {
            charWidth = font.charWidth(keyChars[i]);
            if ((x + keyCellWidth) > textWidth) {
                x = 0;
                row++;
            }
            int rx = x + padding;
            int ry = (row * keyCellWidth) + padding;
            if (keyCursor == i) {
                g.setColor(0);
                g.fillRect(rx, ry, keyCellWidth, keyCellWidth);
                g.setColor(0xffffff);
            } else {
                g.setColor(0);
            }
            g.drawChar(keyChars[i], rx + (keyCellWidth / 2) - (charWidth / 2), ry + (keyCellWidth / 2) - (lineHeight / 2), Graphics.LEFT | Graphics.TOP);
            x += keyCellWidth;
        }
    }

    private void drawTitle(Graphics g) {
        // Title
        if (title != null) {

            g.setFont(font);
            g.setColor(0xa5a5a5);
            g.fillRect(0, 0, width, titleBarHeight);
            g.setColor(0x666666);
            g.drawLine(0, titleBarHeight, width, titleBarHeight);
            int sw = font.stringWidth(title);
            g.setColor(0);
            g.drawString(title, width / 2 - (sw / 2), (titleBarHeight / 2) - (lineHeight / 2) + 1, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void setTitle(String title) {
        this.title = title;
        repaintNow();
    }

    private void drawText(Graphics g) {
        g.setFont(font);
        g.setColor(0);
        int x = 0;
        int row = 0;
        int i, length;
        char c;
        int begin = 0;
        // Scrolls so the cursor line is the last one visible. E.g. linesPerPage 10 and cursorLine
        // 13 start drawing at index 3, which puts index 12 on the tenth row.
        if (cursorLine > linesPerPage) {
            begin = cursorLine - linesPerPage;
        }
        int end = lines.size();
        for (i = begin; i < end; i++) {
            String s = lines.elementAt(i).toString();
            length = s.length();
            for (int j = 0; j < length; j++) {
                c = s.charAt(j);
                int charWidth = font.charWidth(c);
                // The pending multi-tap letter sits just left of the cursor and is drawn white on
                // black.
                if (((cursorLine - 1) == i) && (multiTapIndex != -1) && ((cursorCol - 1) == j)) {
                    g.setColor(0);
                    g.fillRect(padding + x, textTop + (row * lineHeight), charWidth, lineHeight);
                    g.setColor(0xffffff);
                } else {
                    g.setColor(0);
                }
                g.drawChar(c, padding + x, textTop + (row * lineHeight), Graphics.LEFT | Graphics.TOP);
                // With no pending letter, the caret is drawn as a line just left of the character
                // at cursorCol.
                if ((multiTapIndex == -1)) {
                    g.setColor(0);
                    if (((cursorLine - 1) == i) && (cursorCol == j)) {
                        g.drawLine(padding + x - 1, textTop + (row * lineHeight), padding + x - 1, textTop + (row * lineHeight) + lineHeight);
                        caretY = textTop + (row * lineHeight) + lineHeight;
                    }
                }
                x += charWidth;
            }
            x = 0;
            row++;
        }
    }

    /**
     * Needs real text and a cursor past offset 0. Stepping left first puts the character to delete
     * under the cursor.
     */
    public final void backspace() {
        if ((text.length() > 1) && (getCursorOffset() > 0)) {
            moveCursorLeft();
            text.deleteCharAt(getCursorOffset());
            int sizeBefore = 0;
            int sizeAfter = 0;
            if ((cursorLine - 1) > 0) {
                sizeBefore = lines.elementAt(cursorLine - 2).toString().length();
            }
            wrapLines();
            if ((cursorLine - 1) > 0) {
                sizeAfter = lines.elementAt(cursorLine - 2).toString().length();
            }
            // After deleting, the previous line may pull characters up from this one. If it grew,
            // the cursor moves up onto it: growing from 5 to 7 characters gives cursorCol 7 - 2 =
            // 5, the first pulled character.
            if (sizeAfter > sizeBefore) {
                cursorLine--;
                cursorCol = lines.elementAt(cursorLine - 1).toString().length() - (sizeAfter - sizeBefore);
            }
            int lineLength = lines.elementAt(cursorLine - 1).toString().length();
            // A column past the end of its line moves to the start of the next line.
            if (cursorCol >= lineLength) {
                cursorLine++;
                cursorCol = 0;
            }
            setCursorLine(cursorLine);
            repaintNow();
        }
    }

    /**
     * Text is only added below maxLength. Otherwise the character is dropped with no signal.
     */
    public final void insertChar(char c) {
        if ((text.length() - 1) < maxLength) {
            text.insert(getCursorOffset(), c);
            int sizeBefore = 0;
            int sizeAfter = 0;
            if ((cursorLine - 1) > 0) {
                sizeBefore = lines.elementAt(cursorLine - 2).toString().length();
            }
            wrapLines();
            if ((cursorLine - 1) > 0) {
                sizeAfter = lines.elementAt(cursorLine - 2).toString().length();
            }
            // If the previous line shrank, its tail moved onto this line, so the column shifts
            // right by one. If it grew, -1 makes the final moveCursorRight land on column 0.
            if (sizeAfter < sizeBefore) {
                cursorCol++;
            } else if (sizeAfter > sizeBefore) {
                cursorCol = -1;
            }
            int lineLength = lines.elementAt(cursorLine - 1).toString().length();
            if (cursorCol >= lineLength) {
                cursorLine++;
                cursorCol = 0;
            }
            // Steps the cursor past the inserted character.
            moveCursorRight();
            setCursorLine(cursorLine);
            repaintNow();
        }
    }

    /**
     * Each character goes through insertChar, so input stops silently at maxLength.
     */
    public final void insertString(String s) {
        for (int i = 0; i < s.length(); i++) {
            insertChar(s.charAt(i));
        }
    }

    private void setCursorIndex(int offset) {
        String s;
        int pos;
        int i, j;
        pos = 0;
        for (i = 0; i < lines.size(); i++) {
            s = lines.elementAt(i).toString();
            for (j = 0; j < s.length(); j++) {
                if (pos == offset) {
                    setCursorLine(i + 1);
                    cursorCol = j;
                    return;
                }
                pos++;
            }
        }
    }

    private int getCursorOffset() {
        int offset = 0;
        int line;
        for (line = 0; line < cursorLine; line++) {
            if ((line + 1) >= cursorLine) {
                offset += cursorCol;
                break;
            }
            offset += lines.elementAt(line).toString().length();
        }
        return offset;
    }

    private void setLineCount(int lineCount) {
        this.lineCount = lineCount;
        // The thumb is sized by the visible fraction and never made thinner than 5 pixels. E.g.
        // track 200, 10 lines per page and 25 lines give a step of 800 and a height of 80. Zero
        // height hides the thumb while everything fits.
        if (this.lineCount > linesPerPage) {
            thumbStep = scrollTrackHeight * 100 / this.lineCount;
            thumbHeight = (short) (scrollTrackHeight * linesPerPage / this.lineCount);
            if (thumbHeight < 5) {
                thumbHeight = 5;
            }
        } else {
            thumbHeight = 0;
        }
    }

    private void setCursorLine(int cursorLine) {
        this.cursorLine = cursorLine;
        if (this.cursorLine >= linesPerPage) {
            thumbY = titleBarHeight + (((this.cursorLine - linesPerPage) * thumbStep) / 100);
            if (cursorLine == 0) {
                thumbY = titleBarHeight;
            }
            if (cursorLine == lineCount) {
                thumbY = titleBarHeight + scrollTrackHeight - thumbHeight;
            }
        }
    }

    private void drawScrollbar(Graphics g) {
        g.setColor(0xcccccc); // Track
        g.fillRect(scrollbarX, titleBarHeight, scrollbarWidth, scrollTrackHeight);
        g.setColor(0xffffff); // Thumb
        g.fillRect(scrollbarX + 1, thumbY, scrollbarWidth - 2, thumbHeight);
    }

    private void clearBackground(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
    }

    /**
     * serviceRepaints blocks until paint has run, so the screen matches the state when this
     * returns.
     */
    private void repaintNow() {
        repaint(0, 0, width, height);
        serviceRepaints();
    }

    /**
     * Clamps the remembered column to the last index of the new line, e.g. savedCol 9 on a
     * 4-character line gives column 3.
     */
    private void restoreCursorCol() {
        String s = lines.elementAt(cursorLine - 1).toString();
        if (savedCol > (s.length() - 1)) {
            cursorCol = s.length() - 1;
        } else {
            cursorCol = savedCol;
        }
    }

    public final void keyPressed(int keyCode) {

        // While forwarding, soft keys and arrows also go to the helper, and none of the cases
        // below run.
        if ((mode == 4) && forwardKeys) {
            Pica.inputHelper.handleKey(keyCode);
        } else {

            switch (keyCode) {

                case Canvas.KEY_POUND:
                    if (!menuOpen) {
                        insertChar(' ');
                    }
                    break;

                // Star cycles the mode. Entering the grid resets the highlighted symbol to the
                // first one.
                case Canvas.KEY_STAR:
                    if (!menuOpen) {
                        if (mode < 4) {
                            mode++;
                            if ((mode != 4) && (mode == 3)) {
                                keyCursor = 0;
                            }
                        } else {
                            mode = 0;
                        }
                    }
                    break;


                case -8: // backspace
                    if (!menuOpen) {
                        backspace();
                    }
                    break;

                case -7: // right soft key
                    // Outside the grid, this closes an open menu and restores the label and hint.
                    // With the menu closed, it passes the hint text to onMenuItem. In the grid, it
                    // leaves for lowercase mode without inserting.
                    if (mode != 3) {
                        if (menuOpen || (hint == null)) {
                            if (menuOpen) {
                                menuItems.setElementAt(Pica.messages[163], 0);
                                menuOpen = false;
                                hint = savedHint;
                            }
                        } else if (!menuOpen && (hint != null)) {
                            onMenuItem(hint);
                        }
                    } else {
                        mode = 0;
                        keyRow = 0;
                        keyCursor = 0;
                    }
                    break;

                case -6: // left soft key
                    if (mode != 3) {
                        // Size above 2 means the label plus at least two items, which opens the
                        // popup on item 1 and keeps the old hint in savedHint. While the popup is
                        // open, and in the grid, this key acts as select.
                        if (menuItems.size() > 2) { // Has > 1 item
                            if (menuOpen) {
                                keyPressed(-5);
                            } else {
                                menuItems.setElementAt(Pica.messages[166], 0);
                                savedHint = hint;
                                hint = Pica.messages[1];
                                menuOpen = true;
                                menuSelected = 1;
                            }
                        } else if (menuItems.size() == 2) { // Single item
                            onMenuItem(menuItems.elementAt(1).toString());
                        }
                    } else {
                        keyPressed(-5);
                    }
                    break;

                case -5: // select
                    // In the grid, the highlighted symbol is inserted and the mode returns to
                    // lowercase. In text mode, this only acts while the menu is open.
                    if (mode == 3) {
                        insertChar(keyChars[keyCursor]);
                        mode = 0;
                        keyRow = 0;
                        keyCursor = 0;
                    } else {
                        if (menuOpen) {
                            onMenuItem(menuItems.elementAt(menuSelected).toString());
                            menuItems.setElementAt(Pica.messages[163], 0);
                            hint = savedHint;
                            menuOpen = false;
                        }
                    }
                    break;

                case -3: // left
                    if (mode == 3) { // KEYPAD Mode
                        if (keyCursor > 0) {
                            keyCursor--;
                            // Moving left from a row's first column goes up a row, e.g. with 8
                            // columns, going from 8 to 7 gives 8 - 8 = 0 and row 1 becomes row 0.
                            if (((keyCursor + 1) - (keyRow * keyCols)) == 0) {
                                keyRow--;
                            }
                        }
                    } else {
                        if (!menuOpen) {
                            moveCursorLeft();
                        }
                    }
                    break;

                case -4: // right
                    if (mode == 3) { // KEYPAD Mode
                        if (keyCursor < (keyChars.length - 1)) {
                            keyCursor++;
                            // Landing on a multiple of keyCols means the first column of the next
                            // row.
                            if ((keyCursor % keyCols) == 0) {
                                keyRow++;
                            }
                        }
                    } else {
                        if (!menuOpen) {
                            moveCursorRight();
                        }
                    }
                    break;

                case -2: // down
                    if (mode != 3) {
                        if (menuOpen) { // menu open
                            // Down selects the lower-numbered item, because those are drawn nearer
                            // the bar.
                            if (menuSelected > 1) {
                                menuSelected--;
                            }
                        } else {
                            if (cursorLine < lineCount) {
                                cursorLine++;
                                setCursorLine(cursorLine);
                                restoreCursorCol();
                            }
                        }
                    } else {
                        if (keyRow < (keyRowCount - 1)) {
                            keyRow++;
                            // Keeps the column while changing row, e.g. with 8 columns, symbol 5
                            // moves to 13.
                            keyCursor = (keyRow * keyCols) + (keyCursor % keyCols);
                        }
                    }
                    break;

                case -1: // up
                    if (mode != 3) {
                        if (menuOpen) {
                            if (menuSelected < menuItems.size() - 1) {
                                menuSelected++;
                            }
                        } else {
                            if (cursorLine > 1) {
                                cursorLine--;
                                setCursorLine(cursorLine);
                                restoreCursorCol();
                            }
                        }
                    } else {
                        if (keyRow > 0) {
                            keyRow--;
                            keyCursor = (keyRow * keyCols) + (keyCursor % keyCols);
                        }
                    }
                    break;

                // Inserts '0' in every non-grid mode, including mode 4 when keys are not
                // forwarded.
                case KEY_NUM0:
                    if (!menuOpen) {
                        if (mode != 3) {
                            insertChar('0');
                        }
                    }
                    break;
                case KEY_NUM1:
                    if (!menuOpen) {
                        if ((mode == 0) || (mode == 1)) {
                            multiTap(new char[]{'.', ',', '?', '!', '\'', '"', '1', '-', '(', ')', '@', '/', ':', '_'}, keyCode);
                        } else if (mode == 2) {
                            insertChar('1');
                        } else if (mode == 4) {
                            // In mode 4, key 1 cycles through full-width punctuation itself and
                            // does not start forwarding.
                            multiTap(new char[]{'，', '。', '？', '！', '、', '：', '；'}, keyCode);
                        }
                    }
                    break;
                case KEY_NUM2:
                    if (!menuOpen) {
                        if (mode == 0) {
                            multiTap(new char[]{'a', 'b', 'c', '2'}, keyCode);
                        } else if (mode == 1) {
                            multiTap(new char[]{'A', 'B', 'C', '2'}, keyCode);
                        } else if (mode == 2) {
                            insertChar('2');
                        } else if (mode == 4) {
                            // The first letter key in mode 4 turns on forwarding, so the helper
                            // receives this key and every later one.
                            if (!forwardKeys) {
                                forwardKeys = true;
                            }
                            Pica.inputHelper.handleKey(keyCode);
                        }
                    }
                    break;
                case KEY_NUM3:
                    if (!menuOpen) {
                        if (mode == 0) {
                            multiTap(new char[]{'d', 'e', 'f', '3'}, keyCode);
                        } else if (mode == 1) {
                            multiTap(new char[]{'D', 'E', 'F', '3'}, keyCode);
                        } else if (mode == 2) {
                            insertChar('3');
                        } else if (mode == 4) {
                            if (!forwardKeys) {
                                forwardKeys = true;
                            }
                            Pica.inputHelper.handleKey(keyCode);
                        }
                    }
                    break;
                case KEY_NUM4:
                    if (!menuOpen) {
                        if (mode == 0) {
                            multiTap(new char[]{'g', 'h', 'i', '4'}, keyCode);
                        } else if (mode == 1) {
                            multiTap(new char[]{'G', 'H', 'I', '4'}, keyCode);
                        } else if (mode == 2) {
                            insertChar('4');
                        } else if (mode == 4) {
                            if (!forwardKeys) {
                                forwardKeys = true;
                            }
                            Pica.inputHelper.handleKey(keyCode);
                        }
                    }
                    break;
                case KEY_NUM5:
                    if (!menuOpen) {
                        if (mode == 0) {
                            multiTap(new char[]{'j', 'k', 'l', '5'}, keyCode);
                        } else if (mode == 1) {
                            multiTap(new char[]{'J', 'K', 'L', '5'}, keyCode);
                        } else if (mode == 2) {
                            insertChar('5');
                        } else if (mode == 4) {
                            if (!forwardKeys) {
                                forwardKeys = true;
                            }
                            Pica.inputHelper.handleKey(keyCode);
                        }
                    }
                    break;
                case KEY_NUM6:
                    if (!menuOpen) {
                        if (mode == 0) {
                            multiTap(new char[]{'m', 'n', 'o', '6'}, keyCode);
                        } else if (mode == 1) {
                            multiTap(new char[]{'M', 'N', 'O', '6'}, keyCode);
                        } else if (mode == 2) {
                            insertChar('6');
                        } else if (mode == 4) {
                            if (!forwardKeys) {
                                forwardKeys = true;
                            }
                            Pica.inputHelper.handleKey(keyCode);
                        }
                    }
                    break;
                case KEY_NUM7:
                    if (!menuOpen) {
                        // Keys 7 and 9 cycle through five characters rather than four.
                        if (mode == 0) {
                            multiTap(new char[]{'p', 'q', 'r', 's', '7'}, keyCode);
                        } else if (mode == 1) {
                            multiTap(new char[]{'P', 'Q', 'R', 'S', '7'}, keyCode);
                        } else if (mode == 2) {
                            insertChar('7');
                        } else if (mode == 4) {
                            if (!forwardKeys) {
                                forwardKeys = true;
                            }
                            Pica.inputHelper.handleKey(keyCode);
                        }
                    }
                    break;
                case KEY_NUM8:
                    if (!menuOpen) {
                        if (mode == 0) {
                            multiTap(new char[]{'t', 'u', 'v', '8'}, keyCode);
                        } else if (mode == 1) {
                            multiTap(new char[]{'T', 'U', 'V', '8'}, keyCode);
                        } else if (mode == 2) {
                            insertChar('8');
                        } else if (mode == 4) {
                            if (!forwardKeys) {
                                forwardKeys = true;
                            }
                            Pica.inputHelper.handleKey(keyCode);
                        }
                    }
                    break;
                case KEY_NUM9:
                    if (!menuOpen) {
                        if (mode == 0) {
                            multiTap(new char[]{'w', 'x', 'y', 'z', '9'}, keyCode);
                        } else if (mode == 1) {
                            multiTap(new char[]{'W', 'X', 'Y', 'Z', '9'}, keyCode);
                        } else if (mode == 2) {
                            insertChar('9');
                        } else if (mode == 4) {
                            if (!forwardKeys) {
                                forwardKeys = true;
                            }
                            Pica.inputHelper.handleKey(keyCode);
                        }
                    }
                    break;
            }
        }
        repaintNow();
    }

    /**
     * Synchronized with the timer thread, which clears multiTapIndex. Replacing a pending letter
     * is allowed at maxLength because it does not lengthen the text.
     */
    public final synchronized void multiTap(char[] letters, int keyCode) {

        if (((text.length() - 1) < maxLength) || (multiTapIndex != -1)) {

            // A different key ends the pending letter, so this press starts a new character.
            if (lastKey != keyCode) {
                multiTapIndex = -1;
                lastKey = keyCode;
            }

            elapsedMs = 0;
            // Wraps after the last choice. E.g. key 2 pressed five times within a second gives a,
            // b, c, 2, then a again.
            if (multiTapIndex >= letters.length) {
                multiTapIndex = 0;
            }
            if (multiTapIndex == -1) {
                insertChar(letters[0]);
                multiTapIndex = 1;
            } else {
                // Overwrites the character just left of the cursor. Then it rewraps and puts the
                // cursor back by offset, because wrapping can move that offset to another line.
                int cursorIdx = getCursorOffset();
                text.setCharAt(cursorIdx - 1, letters[multiTapIndex]);
                wrapLines();
                setCursorIndex(cursorIdx);
                multiTapIndex++;
            }
        }
    }

    /**
     * Hook for subclasses. It receives the chosen menu item's text, or the hint text from the
     * right soft key, and does nothing here.
     */
    public void onMenuItem(String item) {
    }

    private void moveCursorLeft() {
        // From column 0, the cursor moves to the last character of the previous line. On the first
        // line it stays.
        if (cursorCol > 0) {
            cursorCol--;
        } else {
            if ((cursorLine - 1) > 0) {
                cursorLine--;
                setCursorLine(cursorLine);
                cursorCol = lines.elementAt(cursorLine - 1).toString().length() - 1;
            }
        }
        savedCol = cursorCol;
    }

    /**
     * The column never passes the line's last index. From there the cursor moves to column 0 of
     * the next line, so on the last line it stops before the sentinel space.
     */
    private void moveCursorRight() {
        String s = lines.elementAt(cursorLine - 1).toString();
        if (cursorCol < (s.length() - 1)) {
            cursorCol++;
        } else {
            if (cursorLine < lines.size()) {
                cursorLine++;
                setCursorLine(cursorLine);
                cursorCol = 0;
            }
        }
        savedCol = cursorCol;
    }

    /** The TextBox members the compose screen (ChatInputBox) uses. */
    public final int getMaxSize() {
        return maxLength;
    }

    public final void setString(String s) {
        // Re-adds the sentinel and puts the cursor back at the start.
        text = new StringBuffer(s + " ");
        cursorLine = 1;
        cursorCol = 0;
        wrapLines();
        repaintNow();
    }

    public final String getText() {
        String s = text.toString();
        // Drops the sentinel space.
        return s.substring(0, s.length() - 1);
    }

    /**
     * Polls every 500 ms and adds up the real time slept. After timeoutMs (1000 ms) the pending
     * multi-tap letter is ended, so the next press inserts a new character. It also repaints about
     * once a second while idle. Exceptions are ignored and the loop goes on.
     */
    public final void run() {
        while (running) {
            try {
                long beginTimeMs = System.currentTimeMillis();
                Thread.sleep(500);
                elapsedMs += (System.currentTimeMillis() - beginTimeMs);
                if (elapsedMs >= timeoutMs) {
                    synchronized (this) {
                        elapsedMs = 0;
                        multiTapIndex = -1;
                    }
                    repaintNow();
                }
            } catch (Exception e) {
            }
        }
    }
}
