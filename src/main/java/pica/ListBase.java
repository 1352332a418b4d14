/*
 * Shared base for list screens: keeps the items Vector, a selected cursor (-1 for none) and
 * topIndex, the first row of a window of visibleRows rows. Default moveUp, moveDown, pageUp and
 * pageDown move cursor and window together and wrap at the ends; subclasses may override them
 * along with paint, activateSelected and the command hooks. Static helpers draw the scrollbar,
 * arrows and framed panels, and show AlertForm dialogs whose listener is the tab canvas.
 */
package pica;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for list-based UI screens. Manages scrolling, keyboard
 * navigation, and item collections.
 */
public abstract class ListBase {

    protected Vector items; // Vector of row objects
    public static int headerHeight = 30;
    /**
     * Screen width minus the left margin, an 11-pixel scrollbar column and one more pixel.
     */
    public static int contentWidth = Pica.screenWidth - ListBase.margin - 11 - 1;
    /**
     * Max visible rows
     */
    public static int visibleRows;
    /**
     * Index of first visible row
     */
    public int topIndex;
    /**
     * Current selected index
     */
    public int cursor;
    /**
     * Total item count
     */
    public int itemCount;
    public static int bottomY = Pica.screenHeight - ListBase.headerHeight;
    /**
     * Screen-specific data
     */
    public Object payload;
    public int thumbHeight;
    public int thumbOffset;
    public static final int margin = 5;
    public static int startY = 3;

    /**
     * visibleRows is static, so each construction overwrites it for every list: height 320, header
     * 30 and rowHeight 20 give (320-30+4)/20 = 14.
     */
    public ListBase(int availableHeight) {
        visibleRows = (availableHeight - ListBase.headerHeight + 4) / Pica.rowHeight;
        topIndex = 0;
        cursor = -1;
        items = new Vector();
    }

    public void paint(Graphics g) {
    }

    /**
     * Selects the first row when nothing was selected; appendItem below does the same.
     */
    public final void addItem(Object o) {
        items.addElement(o);

        if (cursor < 0) {
            cursor = 0;
        }
    }

    public final void appendItem(Object o) {
        items.addElement(o);

        if (cursor < 0) {
            cursor = 0;
        }
    }

    /**
     * The cursor is not adjusted, so it can point past the end; itemAt and currentItem then return
     * null.
     */
    public final void removeItem(Object o) {
        if (items.contains(o)) {
            items.removeElement(o);
        }
    }

    public final void clear() {
        items.removeAllElements();

        topIndex = 0;
        cursor = -1;
    }

    /**
     * Example: itemCount 5, visibleRows 3, cursor 0 moves to -1 and wraps to 4, with topIndex
     * 5-3=2.
     */
    public void moveUp() {
        if (items().size() == 0) {
            cursor = -1;
            return;
        }

        cursor--;

        if (cursor < topIndex) {
            topIndex--;
        }

        if (cursor < 0) {
            cursor = itemCount - 1;
            topIndex = itemCount - visibleRows;

            if (topIndex < 0) {
                topIndex = 0;
            }
        }
    }

    public void moveDown() {
        if (items().size() == 0) {
            cursor = -1;

            return;
        }

        cursor++;

        // Wrapping depends on itemCount, not items.size(), so subclasses using these defaults must
        // keep itemCount in step with the item list.
        if (cursor >= topIndex + visibleRows) {
            topIndex++;
        }

        if (cursor >= itemCount) {
            cursor = 0;
            topIndex = 0;
        }
    }

    public void pageUp() {
        if (items.size() == 0) {
            return;
        }

        // The window moves back visibleRows-1 rows so one row stays in view: topIndex 5 with
        // visibleRows 4 gives topIndex 2 and cursor 5.
        topIndex = topIndex - visibleRows + 1;

        if (topIndex < 0) {
            topIndex = 0;
            cursor = topIndex;
        } else {
            cursor = topIndex + visibleRows - 1;
        }
    }

    public void pageDown() {
        // pageDown guards on itemCount while pageUp guards on items.size().
        if (itemCount == 0) {
            return;
        }

        // With topIndex 0, visibleRows 4 and itemCount 10, topIndex and cursor both become 3; near
        // the end only the cursor moves, to the last row.
        if (topIndex + visibleRows < itemCount) {
            topIndex = topIndex + visibleRows - 1;
            cursor = topIndex;
        } else {
            cursor = itemCount - 1;
        }
    }

    public final Object itemAt(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }

        return items.elementAt(index);
    }

    public final Vector items() {
        return items;
    }

    public final int size() {
        return items.size();
    }

    /**
     * Dialog failures are swallowed; the dialog returns to Pica.tabCanvas when closed.
     */
    public static void showAlert(String t, String m, Command left, Command right) {
        try {
            AlertForm a = new AlertForm(t, m);

            a.attachCommand(left);
            a.attachCommand(right);
            a.attachListener(Pica.tabCanvas);

            Pica.display.setCurrent(a);
        } catch (Exception e) {
        }
    }

    public static void showAlertFields(String t, String m, String a, String b, Command left, Command right) {
        try {
            AlertForm alert = new AlertForm(t, m, a, b);

            alert.attachCommand(left);
            alert.attachCommand(right);
            alert.attachListener(Pica.tabCanvas);

            Pica.display.setCurrent(alert);
        } catch (Exception e) {
        }
    }

    public void collapseAll() {
    }

    public void expandAll() {
    }

    /**
     * Activates the currently selected item.
     */
    public void activateSelected() {
    }

    /**
     * Subclasses add and remove their own commands on the given canvas.
     */
    public abstract void removeCommands(MainCanvas c, int m);

    public abstract void addCommands(MainCanvas c, int m);

    public void switchCommands(MainCanvas c, int m, int f) {
    }

    public int commandSet() {
        return 0;
    }

    public void onCommand(Command c) {
    }

    public void restartMarquee() {
    }

    public void prepareLayout() {
    }

    public static void drawScrollbar(Graphics g, int x, int y, int barWidth, int h, int dataLength, int windowSize, int knobTop, int knobHeight) {
        g.setColor(0xedf0f9);
        g.fillRect(x, y, barWidth, h);

        // The knob is drawn only when the data exceeds the window; knobTop is relative to y, and
        // callers compute knobTop and knobHeight.
        if (windowSize < dataLength) {
            g.setColor(0xe2e9f6);
            g.fillRect(x, y + knobTop, barWidth, knobHeight);

            g.setColor(0x5b68b1);
            g.drawRect(x, y + knobTop, barWidth, knobHeight);
        }
    }

    public static void drawArrows(Graphics g, int x, int topY, int bottomY) {
        g.drawImage(Pica.upIcon, x, topY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Pica.downIcon, x, bottomY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the item at the current cursor position.
     * @return the current row object
     */
    public final Object currentItem() {
        // Returns null while nothing is selected (cursor -1) or after removals leave the cursor
        // out of range.
        if (cursor < 0 || cursor >= items.size()) {
            return null;
        } else {
            return items.elementAt(cursor);
        }
    }

    /**
     * The fill is inset two pixels inside the border and three from its top.
     */
    public static void drawPanel(Graphics g, int y, int h, boolean withScrollbar) {
        if (!withScrollbar) {
            g.setColor(0xf2f5ff);
            g.fillRect(4, y + 3, Pica.screenWidth - 8, h - 6);
            g.setColor(0x8495ca);
            g.drawRect(2, y, Pica.screenWidth - 4, h - 1);
            g.setColor(0);

            return;
        } else {
            g.setColor(0xf2f5ff);
            // The scrollbar variant is 11 pixels narrower, leaving room for the scrollbar column on the
            // right.
            g.fillRect(4, y + 3, Pica.screenWidth - 8 - 11, h - 6);
            g.setColor(0x8495ca);
            g.drawRect(2, y, Pica.screenWidth - 4 - 11, h - 1);
            g.setColor(0);

            return;
        }
    }
}
