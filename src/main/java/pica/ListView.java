/*
 * Base for the scrolling lists: it keeps rows in a Vector, the first visible row in topIndex and
 * the highlighted row in selectedIndex, and moves both for key, page and pointer input. The layout
 * values are static, so every list shares them. Subclasses fill the empty hooks (paint,
 * activateSelected, prepareLayout, restartMarquee, the command methods), which pointer handling
 * calls after each change. Wrap-around and paging are bounded by itemCount, which nothing here
 * sets, while emptiness checks use the Vector's size.
 */
package pica;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/* 抽象列表视图类 */
public abstract class ListView {
    /* 列表项存储 */
    protected Vector items;
    public static int headerHeight = 30; // tab bar height
    /* margin 在下方声明，是常量，此处取值时已是 5 */
    public static int contentWidth = Pica.screenWidth - ListView.margin - 11 - 1;
    public static int visibleRows;    // 可见行数
    public int topIndex;      // 顶部索引
    public int selectedIndex; // 选中索引
    public int itemCount;     // 项总数
    /**
     * Static fields initialise in order, so headerHeight is already 30 here. Pica.screenHeight must
     * be set before this class loads; a 320-pixel screen gives 290.
     */
    public static int footerY = Pica.screenHeight - headerHeight;
    public Object target;
    /**
     * Offset of the scrollbar thumb below y 39 and its length, in pixels; pointerPress uses them
     * to tell taps above and below the thumb apart.
     */
    public int thumbHeight;
    public int thumbOffset;
    public static final int margin = 5;  // 边距
    public static int spacing = 3;
    /**
     * Pointer y recorded by pointerPress and stepped 2 pixels at a time toward the finger by
     * pointerDrag.
     */
    public int dragY;
    public int lastCommandSet;

    /* 构造函数 */
    public ListView(int screenHeight) {
        // visibleRows is static, so every constructor call overwrites it for all views. For
        // example, a 320-pixel screen with a row height of 28 gives (320 - 30 + 4) / 28 = 10
        // rows.
        visibleRows = (screenHeight - headerHeight + 4) / Pica.rowHeight;
        topIndex = 0;
        // -1 marks that no row is selected; addItem and appendItem lift it to 0 when the first row
        // arrives.
        selectedIndex = -1;
        this.items = new Vector();
    }

    public void paint(Graphics g) {

    }

    public final void addItem(Object item) {
        this.items.addElement(item);
        // Only the first add sets a selection; later adds leave it where it is.
        if (this.selectedIndex < 0) this.selectedIndex = 0;
    }

    public final void appendItem(Object item) {
        this.items.addElement(item);
        if (this.selectedIndex < 0) this.selectedIndex = 0;
    }

    /* 移除指定项 */
    public final void removeItem(Object item) {
        /* 检查项是否存在 */
        if (this.items.contains(item)) {
            /* 移除项 */
            this.items.removeElement(item);
        }
    }

    /* 清空列表 */
    public final void clear() {
        /* 清空列表项 */
        this.items.removeAllElements();
        this.topIndex = 0;
        this.selectedIndex = -1;
    }

    /* 选择上一项 */
    public void selectPrevious() {
        // The empty test uses the Vector, but the wrap to the last row below uses itemCount, so a
        // subclass must keep itemCount equal to the row count.
        if (getItems().size() == 0) {
            this.selectedIndex = -1;
            return;
        }
        /* 移动到上一项 */
        this.selectedIndex--;
        /* 如果选中项超出顶部 */
        if (this.selectedIndex < this.topIndex) {
            /* 向上滚动 */
            this.topIndex--;
        }
        /* 如果选中项小于0 */
        if (this.selectedIndex < 0) {
            /* 选中最后一项 */
            this.selectedIndex = this.itemCount - 1;
            /* 计算新顶部索引 */
            this.topIndex = this.itemCount - visibleRows;
            // With 5 items and 10 rows, 5 - 10 = -5 is clamped to 0.
            if (this.topIndex < 0) this.topIndex = 0;
        }
    }

    /* 选择下一项 */
    public void selectNext() {
        if (getItems().size() == 0) {
            this.selectedIndex = -1;
            return;
        }
        /* 移动到下一项 */
        this.selectedIndex++;
        /* 如果选中项超出底部 */
        if (this.selectedIndex >= this.topIndex + visibleRows) {
            /* 向下滚动 */
            this.topIndex++;
        }
        /* 如果选中项大于等于总数 */
        if (this.selectedIndex >= this.itemCount) {
            /* 选中第一项 */
            this.selectedIndex = 0;
            // Wrapping past the end returns to the top; with itemCount 12 and selectedIndex 11,
            // the next call selects row 0 and scrolls to 0.
            this.topIndex = 0;
        }
    }

    /* 向上翻页 */
    public void pageUp() {
        // Moves back one page less a row, so one row stays in view: with 10 visible rows, topIndex
        // 15 becomes 6 and row 15 is selected, while topIndex 5 clamps to 0 and selects row 0.
        if (this.items.size() == 0) return;
        /* 计算新顶部索引 */
        this.topIndex -= visibleRows - 1;
        /* 如果新顶部超出顶部 */
        if (this.topIndex < 0) {
            /* 滚动到顶部 */
            this.topIndex = 0;
            this.selectedIndex = this.topIndex;
        } else {
            /* 选中对应项 */
            this.selectedIndex = this.topIndex + visibleRows - 1;
        }
    }

    /* 向下翻页 */
    public void pageDown() {
        // With 10 visible rows and 25 items, topIndex 0 advances to 9 and selects row 9; once
        // topIndex + 10 reaches 25, only the selection jumps to row 24.
        if (this.itemCount == 0) return;
        /* 如果可以继续向下滚动 */
        if (this.topIndex + visibleRows < this.itemCount) {
            /* 滚动一页 */
            this.topIndex += visibleRows - 1;
            this.selectedIndex = this.topIndex;
        } else {
            /* 选中最后一项 */
            this.selectedIndex = this.itemCount - 1;
        }
    }

    /* 获取指定索引的项 */
    public final Object getItem(int index) {
        // Out-of-range indexes, including -1 for no selection, return null instead of throwing.
        if (index >= 0 && index < this.items.size()) {
            return this.items.elementAt(index);
        }
        return null;
    }

    /* 获取所有项 */
    public final Vector getItems() {
        return this.items;
    }

    /* 获取项数量 */
    public final int size() {
        return this.items.size();
    }

    /* 显示纯文本表单 */
    public static void showForm(String title, String text, Command okCmd, Command cancelCmd) {
        // Any exception while building or showing the form is swallowed, so the current screen
        // stays up.
        try {
            AlertForm form = new AlertForm(title, text);
            form.attachCommand(okCmd);
            form.attachCommand(cancelCmd);
            form.attachListener(Pica.tabCanvas);
            Pica.display.setCurrent(form);
        } catch (Exception e) {
        }
    }

    /* 显示详细表单 */
    public static void showDetailForm(String title, String text, String option, String question, Command okCmd, Command cancelCmd) {
        try {
            AlertForm form = new AlertForm(title, text, option, question);
            form.attachCommand(okCmd);
            form.attachCommand(cancelCmd);
            form.attachListener(Pica.tabCanvas);
            Pica.display.setCurrent(form);
        } catch (Exception e) {
        }
    }

    /**
     * Empty hook, as are expandAll and activateSelected below; pointerPress calls activateSelected
     * on a second tap of the selected row.
     */
    public void collapseAll() {

    }

    public void expandAll() {

    }

    public void activateSelected() {

    }

    public abstract void removeCommands(TabCanvas tabCanvas, int commandSet);

    public abstract void addCommands(TabCanvas tabCanvas, int commandSet);

    public void switchCommands(TabCanvas tabCanvas, int oldSet, int newSet) {

    }

    public int commandSet() {
        return 0;
    }

    public void onCommand(Command cmd) {

    }

    public void restartMarquee() {

    }

    public void prepareLayout() {

    }

    public static void paintScrollbar(Graphics g, int x, int y, int width, int height, int count, int lastVisible, int thumbY, int thumbHeight) {
        g.setColor(237, 240, 249);
        g.fillRect(x, y, width, height);
        // The thumb is drawn only when some items lie past lastVisible. thumbY is relative to y.
        if (lastVisible < count) {
            g.setColor(226, 233, 246);
            g.fillRect(x, y + thumbY, width, thumbHeight);
            g.setColor(91, 104, 177);
            g.drawRect(x, y + thumbY, width, thumbHeight);
        }
    }

    public static void paintArrows(Graphics g, int x, int upperY, int lowerY) {
        g.drawImage(Pica.upIcon, x, upperY, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Pica.downIcon, x, lowerY, Graphics.TOP | Graphics.LEFT);
    }

    public static boolean isInside(int px, int py, int x, int y, int width, int height) {
        // Edges count as inside, so the hit box is width + 1 by height + 1 pixels.
        if (px >= x && px <= x + width && py >= y && py <= y + height) {
            return true;
        }
        return false;
    }

    /* 触屏点按（TabCanvas.pointerPressed），同 TrackListScreen.onPointerPressed */
    public void pointerPress(int x, int y) {
        // Captured before the selection moves, so the commands can follow a change of row kind.
        lastCommandSet = commandSet();
        // The rightmost 11 pixels form the scrollbar strip: up arrow (y 28 to 39), track, down
        // arrow (the bottom 11 pixels).
        if (x >= Pica.screenWidth - 11) {
            if (itemCount > visibleRows || topIndex > 0) dragY = y;
            else return;
            // With thumbOffset 20 and thumbHeight 40, y 100 pages down and y 50 pages up, while y
            // 59 to 99 misses every check and returns, so a tap on the thumb only records dragY.
            if (y > 39 + thumbHeight + thumbOffset && y < Pica.screenHeight - 11) pageDown();
            else if (y > 39 && y < 39 + thumbOffset) pageUp();
            else if (isInside(x, y, Pica.screenWidth - 11, 28, 11, 11)) {
                // Arrow taps scroll one row without moving the selection.
                if (topIndex > 0) topIndex--;
            } else if (isInside(x, y, Pica.screenWidth - 11, Pica.screenHeight - 11, 11, 11)) {
                if (topIndex + visibleRows < itemCount) topIndex++;
            } else return;
        } else {
            // A tap selects the row under it; a tap on the selected row activates it.
            int index = (y - headerHeight) / Pica.rowHeight;
            // With headerHeight 30 and row height 28, y 90 gives row 2, and y 1 gives -1, clamped
            // to row 0.
            if (index < 0) index = 0;
            // Activation runs before selectedIndex is reassigned, so it acts only when the tapped
            // row was already selected.
            if (selectedIndex == topIndex + index) activateSelected();
            // Lists that do not keep itemCount fall back to the item vector's size.
            int count = itemCount != 0 ? itemCount : size();
            selectedIndex = topIndex + index;
            // Taps below the last row select the last row; with an empty list, count is 0 and
            // selectedIndex ends at -1.
            if (selectedIndex >= count) selectedIndex = count - 1;
        }
        prepareLayout();
        restartMarquee();
        if (lastCommandSet != commandSet()) switchCommands(Pica.tabCanvas, lastCommandSet, commandSet());
    }

    /* 触屏抬起，同 TrackListScreen.refresh */
    public void pointerRelease() {
        prepareLayout();
        if (lastCommandSet != commandSet()) switchCommands(Pica.tabCanvas, lastCommandSet, commandSet());
    }

    /* 拖动滚动条，同 TrackListScreen.scrollTo：每 2 像素滚动一行 */
    public void pointerDrag(int x, int y) {
        // Each event scrolls at most one row and moves dragY only 2 pixels toward y, so a fast
        // drag needs several events to catch up; selectedIndex is left unchanged.
        if (itemCount > visibleRows || topIndex > 0) {
            lastCommandSet = commandSet();
            if (dragY < y) {
                dragY += 2;
                if (topIndex + visibleRows < itemCount) topIndex++;
            } else if (dragY > y) {
                dragY -= 2;
                if (topIndex > 0) topIndex--;
            }
        }
    }

    public final Object getSelected() {
        if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
            return this.items.elementAt(this.selectedIndex);
        }
        return null;
    }

    /* withScrollbar 为真时右侧留出 11 像素 */
    public static void paintFrame(Graphics g, int y, int height, boolean withScrollbar) {
        // The border sits 2 pixels in from the left and the fill starts 2 pixels inside it; the
        // colour ends black for text drawn afterwards.
        if (!withScrollbar) {
            g.setColor(242, 245, 255);
            g.fillRect(4, y + 3, Pica.screenWidth - 8, height - 6);
            g.setColor(132, 149, 202);
            g.drawRect(2, y, Pica.screenWidth - 4, height - 1);
            g.setColor(0, 0, 0);
        } else {
            g.setColor(242, 245, 255);
            g.fillRect(4, y + 3, Pica.screenWidth - 8 - 11, height - 6);
            g.setColor(132, 149, 202);
            g.drawRect(2, y, Pica.screenWidth - 4 - 11, height - 1);
            g.setColor(0, 0, 0);
        }
    }

}
