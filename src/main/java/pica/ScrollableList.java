package pica;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for scrollable item lists.
 */
public abstract class ScrollableList {

	/** list of items */
	public Vector items;

	public static int headerHeight = 20;
	public int visibleCount = (Pica.screenHeight - headerHeight)
			/ Pica.rowHeight;

	/**
	 * Index of the list's first visible item.
	 * It is updated by <code>pageUp</code>.
	 */
	public int firstIndex = 0;
	/** Index of the list's selected item. */
	public int selectedIndex = -1;

	public ScrollableList() {
		this.items = new Vector();
	}

	public void selectPrevious() {
	}

	public void selectNext() {
	}

	/**
	 * Draws all visible items. You should use <code>firstIndex</code> and
	 * <code>visibleCount</code> when iterating items to ensure items that are not
	 * currently visible are not processed.
	 * 
	 * @param graphics
	 *            the graphics context
	 */
	public void drawItems(Graphics graphics) {
	}

	public void prepareLayout() {
	}

	public void pageDown() {
	}

	/**
	 * Adds an item.
	 * 
	 * @param item
	 */
	public final void addItem(Object item) {
		this.items.addElement(item);
		if (this.selectedIndex < 0)
			this.selectedIndex = 0;
	}

	public void addCommands(TabCanvas mainCanvas){
		
	}
	
	/**
	 * 移除条目
	 * @param item
	 */
	public final void removeItem(Object item)
	{
		if(this.items.contains(item))
			this.items.removeElement(item);
	}
	
	/**
	 * 清除列表的所有项
	 */
	public final void clearItems() {
		this.items.removeAllElements();
		this.firstIndex = 0;
		this.selectedIndex = -1;
	}

	/**
	 * Scrolls the list back by one page and updates
	 * <code>firstIndex</code> and <code>selectedIndex</code>.
	 */
	public final void pageUp() {
		if (this.items.size() == 0)
			return;
		this.firstIndex -= (this.visibleCount - 1);
		if (this.firstIndex < 0) {
			this.selectedIndex = this.firstIndex = 0;
			return;
		}
		this.selectedIndex = this.firstIndex + this.visibleCount - 1;
	}

	public void collapseAll() {

	}

	public void switchCommands(TabCanvas mainCanvas, int oldSet, int newSet) {
	}

	public void expandAll() {

	}

	public void activateSelected() {

	}

	public void onCommand(Command cmd) {

	}

	/**
	 * 按索引获取所选列表项.
	 *
	 * @param idx
	 *            item index.
	 * @return the selected item, or null if index is out of range
	 *         or list is empty.
	 */
	public final Object getItem(int idx) {
		if ((idx < 0) || (idx >= this.items.size()))
			return null;
		return this.items.elementAt(idx);
	}

	/**
	 * Returns the number of items in this list.
	 * 
	 * @return the size of the list.
	 */
	public final int size() {
		return this.items.size();
	}

}
