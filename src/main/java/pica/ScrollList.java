/*
 * Holds list items in a Vector and pages through them by rows: firstVisible is the first row
 * shown, selected is the highlighted index, and rowsPerPage bounds a page. Selection and paging
 * methods move these two indexes together so the selection stays on the visible page, wrapping at
 * either end. Layout values such as rowsPerPage and bottomY are static, so every list shares them.
 * Static helpers draw the scrollbar, arrows, panel and confirmation alerts, and empty methods give
 * hooks that do nothing by default.
 */
package pica;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Row-based list base. itemCount is not kept in step with items here; selectNext, selectPrevious
 * and pageDown rely on it.
 */
public abstract class ScrollList 
{ 
	protected Vector items;//list中自己的items
	//标题栏高度
    public static int headerHeight = 30;
    /**
     * Screen width minus the margin, the 11 px scrollbar strip and 1 px more; fixed when the class
     * loads.
     */
    public static int contentWidth = Pica.screenWidth - ScrollList.margin - 11 - 1;//areawidth
    // / 最大的绘制item数目
    public static int rowsPerPage;
    //最大绘制页面的高度
    public static int bottomY = Pica.screenHeight - ScrollList.headerHeight;
    public int itemCount;
    //可见item里的第一个item
    public int firstVisible;//the first rows of visible area
    //select item number
    public int selected;//
    public Object userData;
    public int thumbHeight;
    public int thumbOffset;
    //item从左开始绘制的距离
    public static final int margin = 5;//list style
    public static int topGap = 3;//list 中页面最上面的距离
    

    public void paint(Graphics graphics) 
    {
    }
    
    public ScrollList(int areaHeight) 
    {
        //最大的绘制item数目
        rowsPerPage = (areaHeight - headerHeight + 4) / Pica.rowHeight;
        firstVisible = 0;
        // -1 means nothing is selected until the first add.
        selected = -1;
        items = new Vector();
    }

    /**
     * The first item added selects index 0.
     */
    public final void addItem(Object item) 
    {
        items.addElement(item);
        if (selected < 0)
            selected = 0;
    }
    
    public final void appendItem(Object item) 
    {
        // Same effect as addItem.
        items.addElement(item);
        if (selected < 0)
            selected = 0;
    }

    public final void removeItem(Object item) 
    {
        // Only the first equal element is removed, as judged by the item's equals; selected and
        // firstVisible are left unchanged, so getSelectedItem returns null if selected now lies
        // past the end.
        if (items.contains(item))
            items.removeElement(item);
    }

    /**
     * Also resets the selection to -1 and paging to the top.
     */
    public final void clearItems() 
    {
        items.removeAllElements();
        firstVisible = 0;
        selected = -1;
    }

    public void selectPrevious() {
        if (getItems().size() == 0) {
            selected = -1;
            return;
        }
        // Going above 0 wraps to the last item and its page.
        selected --;
        // The page scrolls up one row once the selection moves above the first visible row.
        if (selected < firstVisible)
            firstVisible--;
        if (selected < 0) {
            selected = itemCount -1;
            // Example: itemCount 20 and rowsPerPage 8 give selected 19 and firstVisible 12; fewer
            // items than a page clamp firstVisible to 0.
            firstVisible = itemCount - rowsPerPage;
            if (firstVisible < 0)
                firstVisible = 0;
        }
    }
    public void selectNext() {
        if (getItems().size() == 0) {
            selected = -1;
            return;
        }
        // Passing itemCount wraps to the first item.
        selected ++;
        // Example: firstVisible 0 and rowsPerPage 8; moving the selection to 8 scrolls
        // firstVisible to 1.
        if (selected >= firstVisible + rowsPerPage)
            firstVisible ++;
        if (selected >= itemCount) {
            selected =0;
            firstVisible = 0;
        }
    }

    public void pageUp() {
        if (items.size() == 0)
            return;
        // Pages keep one row in common with the previous page.
        firstVisible = firstVisible - rowsPerPage + 1;
        if (firstVisible < 0) {
            firstVisible = 0;
            selected = firstVisible;
        } else {
            selected = firstVisible +rowsPerPage -1;
        }
    }
    
    public void pageDown() {
        if (itemCount == 0)
            return;
        if (firstVisible + rowsPerPage < itemCount) {
            // Example: firstVisible 0, rowsPerPage 8 and itemCount 20 give firstVisible 7 and
            // selected 7; when the last page is already shown, only the selection moves, to the
            // last item.
            firstVisible = firstVisible + rowsPerPage -1;
            selected = firstVisible;
        } else {
            selected = itemCount -1;
        }
            
    }

    /**
     * Returns null outside the range 0 to size - 1.
     */
    public final Object getItem(int i) {
        if (i < 0 || i >= items.size())
            return null;
        else
            return items.elementAt(i);
    }
    
    public final Vector getItems() {
        return items;
    }
    
    public final int size() {
        return items.size();
    }
    
    public final Object getSelectedItem() {
      	// Checked against the Vector's size, not itemCount.
      	if (selected < 0 || selected >= items.size())
    	    return null;
    	else
    	    return items.elementAt(selected);
    }

    /**
     * Confirm and cancel go to the caller's listener; the alert returns to the tab canvas. Exceptions
     * are swallowed.
     */
    public static void showAlert(String title, String message,
	    Command confirm, Command cancel)
    {
        try {
            // If building or attaching throws, nothing is shown and the current screen stays.
            AlertForm alert = new AlertForm(title, message);
            alert.attachCommand(confirm);
            alert.attachCommand(cancel);
            alert.attachListener(Pica.tabCanvas);
            Pica.display.setCurrent(alert);
        } catch (Exception e) {
            return;
        }
    }

    public static void showTextAlert(String title,
	    String message, String option, String question, Command confirm, Command cancel) {
	    	 try {
	                // The four-string AlertForm constructor also takes an option and a question;
	                // otherwise this works like showAlert.
	                AlertForm alert = new AlertForm(title, message,option,question);
	                alert.attachCommand(confirm);
	                alert.attachCommand(cancel);
	                alert.attachListener(Pica.tabCanvas);
	                Pica.display.setCurrent(alert);
	            } catch (Exception e) {
	                return;
	            } 
    }
    
    /**
     * Empty hooks: a list that needs no action on these calls does not override them.
     */
    public void collapseAll() {
    }
    
    public void expandAll() {
    }
    
    public void activateSelected() {
    }
    
    /**
     * The set argument chooses which group of commands to add or remove on the parent canvas.
     */
    public abstract void removeCommands(TabCanvas parentScreen ,int set);

    public abstract void addCommands(TabCanvas parentScreen, int set);

    public void switchCommands(TabCanvas parentScreen, int oldSet ,int newSet)
    {
    }
    
    public int commandSet() {
        return 0;
    }
    
    public void onCommand(Command command) {
    }
    
    public void restartMarquee() {
    }
    
    public void prepareLayout() {
    }
    
    //绘制滚动条
    public static void drawScrollbar(Graphics g, int x, int y, int w, int totalH,
            int contentHeight, int visibleHeight, int thumbOffset,
            int thumbLength) 
    {
    	// draw basic bar
    	g.setColor(237, 240, 249);
    	// The track is filled before the early return, so it shows even when all content fits.
    	g.fillRect(x, y, w, totalH);

    	//总行数小于windowheight
        if (visibleHeight >= contentHeight)
            return;

        // draw scrollable bar
        g.setColor(226,233, 246);
        // thumbOffset is relative to y; the caller works out offset and length in proportion to
        // the content.
        g.fillRect(x, y + thumbOffset, w, thumbLength);
        // draw outline
        g.setColor(91, 104, 177);
        // drawRect outlines one pixel wider and taller than the fill.
        g.drawRect(x, y + thumbOffset, w, thumbLength);
    }

    //绘制箭头
    public static void drawArrows(Graphics graphics, int x, int upperY, int lowerY) {
	graphics.drawImage(Pica.upIcon, x, upperY, Graphics.TOP | Graphics.LEFT);
	// lowerY is the top edge of the down icon, because both icons are anchored at their top left.
	graphics.drawImage(Pica.downIcon, x, lowerY, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * withScrollbar narrows the panel by 11 px to leave room for the scrollbar.
     */
    public static void drawPanel(Graphics graphics, int y, int height, boolean withScrollbar) {
	if (!withScrollbar) {
	    graphics.setColor(242, 245, 255);
	    // The fill sits 2 px inside the outline drawn at x 2; the colour is reset to black for
	    // text drawn afterwards.
	    graphics.fillRect(4, y + 3, Pica.screenWidth - 8, height - 6);
	    graphics.setColor(132, 149, 202);
	    graphics.drawRect(2, y, Pica.screenWidth - 4, height - 1);
	    graphics.setColor(0, 0, 0);
	} else {
	    graphics.setColor(242, 245, 255);
	    graphics.fillRect(4, y + 3, Pica.screenWidth - 8 - 11, height - 6);
	    graphics.setColor(132, 149, 202);
	    graphics.drawRect(2, y, (Pica.screenWidth - 4) - 11, height - 1);
	    graphics.setColor(0, 0, 0);
	}
    }

}
