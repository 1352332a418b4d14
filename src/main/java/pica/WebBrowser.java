package pica;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Tab 2: the channel page. Holds the page elements (Item2: LinkItem, ImageLink, FormItem) that
 * ChatStorage.readRecords adds from a ZWP reply, lays them out in rows and scrolls them by pixels.
 * load() encodes the request through ChatStorage.requestPage, which queues it on the session thread;
 * that thread posts it with HttpUtil.sendData and hands the reply back to ChatStorage.
 */
public final class WebBrowser extends ListView {
	/** Height of the page area under the tab bar; LinkItem draws only the lines inside it. */
	public static int viewHeight = Pica.screenHeight - ListView.headerHeight;

	/** Directory of the current page, ending in '/'; relative links resolve against it. */
	public String baseUrl = "";
	/** The page shown before the current one (one step of history). */
	public String previousUrl = null;
	/** The page shown now. */
	public String currentUrl = null;
	/** The page opened from outside the browser (channel list, ad); the Home command returns to it. */
	public String homeUrl = null;
	/** Page title from the title record, drawn in the tab bar. */
	public String title = "";
	/** true from the request until the reply is parsed. */
	public boolean busy = false;
	/** true while waiting for the server, before the reply streams in. */
	public boolean waiting = false;
	/** Parsing progress in pixels of screen width. */
	public int progress = 0;
	/** Pixel scroll of the page. */
	public int scrollY = 0;
	/** Height of the laid-out page. */
	public int pageHeight = 0;

	private Command backCommand;
	private Command homeCommand;
	private Command refreshCommand;

	public WebBrowser() {
		super(Pica.screenHeight);
		// The page codec is the one processor of every page reply.
		if (Pica.pageProtocol == null) {
			Pica.pageProtocol = new ChatStorage();
		}
		backCommand = new Command(Pica.messages[202], Command.BACK, 0);
		homeCommand = new Command(Pica.messages[203], Command.SCREEN, 1);
		refreshCommand = new Command(Pica.messages[204], Command.SCREEN, 2);
	}

	/**
	 * Requests a page. mode is the form group whose fields are sent with it, or a negative value
	 * for none. The fields are read from the current page before it is cleared, and the queue is
	 * held meanwhile, so the reply cannot start filling the page before it is empty.
	 */
	public final void load(String url, byte mode) {
		if (TabCanvas.current != this) {
			homeUrl = url;
		}
		try {
			synchronized (Pica.worker.queue) {
				Pica.pageProtocol.requestPage(url, mode);
				clear();
				scrollY = 0;
				pageHeight = 0;
				title = "";
				progress = 0;
				busy = true;
				waiting = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			clear();
			busy = false;
			waiting = false;
			addItem(new LinkItem(Pica.messages[210], null, null, (byte) 1));
			refresh();
		}
		if (Pica.tabCanvas != null) {
			Pica.tabCanvas.repaintIfCurrent(this);
		}
	}

	/** The reply has arrived; the progress bar now follows the parsing. */
	public final void stopAnimation() {
		waiting = false;
	}

	/**
	 * Lays the elements out in rows: an element that fits goes on the current row, otherwise it
	 * starts a new one; elements that wrap (singleLine false) take whole rows of their own. The
	 * items of a row share its bottom edge. Then the selection is checked.
	 */
	public final void refresh() {
		int right = ListView.contentWidth;
		int cx = ListView.margin;
		int top = ListView.spacing;
		int rowH = 0;
		int rowStart = 0;
		int n = items.size();
		for (int i = 0; i < n; i++) {
			Item2 it = (Item2) items.elementAt(i);
			if (!it.singleLine) {
				if (i > rowStart) {
					closeRow(rowStart, i, top + rowH);
					top += rowH + ListView.spacing;
				}
				it.x = ListView.margin;
				it.y = top + it.height;
				top += extent(it) + ListView.spacing;
				cx = ListView.margin;
				rowH = 0;
				rowStart = i + 1;
				continue;
			}
			if (cx > ListView.margin && cx + it.width > right) {
				closeRow(rowStart, i, top + rowH);
				top += rowH + ListView.spacing;
				cx = ListView.margin;
				rowH = 0;
				rowStart = i;
			}
			it.x = cx;
			cx += it.width + 2;
			if (it.height > rowH) {
				rowH = it.height;
			}
		}
		if (n > rowStart) {
			closeRow(rowStart, n, top + rowH);
			top += rowH + ListView.spacing;
		}
		pageHeight = top;
		itemCount = n;

		// ListView.addItem selects item 0 whatever it is; only a focusable item stays selected.
		if (selectedIndex >= n || (selectedIndex >= 0 && !focusable((Item2) items.elementAt(selectedIndex)))) {
			focus(-1);
		}
		if (selectedIndex < 0) {
			focusFirstVisible();
		} else {
			focus(selectedIndex);
		}
	}

	private void closeRow(int from, int to, int bottom) {
		for (int j = from; j < to; j++) {
			((Item2) items.elementAt(j)).y = bottom;
		}
	}

	/** Full height of an element: two rows for a field under its label, all lines of a wrapped text. */
	private static int extent(Item2 it) {
		if (it.align == 2) {
			return 2 * it.height;
		}
		if (!it.singleLine && it.lineCount > 1) {
			return it.lineCount * (it.height + ListView.spacing) - ListView.spacing;
		}
		return it.height;
	}

	private static int topOf(Item2 it) {
		return it.y - it.height;
	}

	private static int bottomOf(Item2 it) {
		return it.y - it.height + extent(it);
	}

	/** Links, action images, an image with a target, and form controls can be selected. */
	private static boolean focusable(Item2 it) {
		switch (it.type) {
			case 2: case 6: case 7: case 8: case 16:
			case 18: case 19: case 20: case 21:
			case 22: case 23: case 24: case 25:
				return true;
			case 3:
				return ((ImageLink) it).url != null && ((ImageLink) it).url.length() > 0;
		}
		return false;
	}

	private void focus(int index) {
		if (selectedIndex >= 0 && selectedIndex < items.size()) {
			((Item2) items.elementAt(selectedIndex)).selected = false;
		}
		selectedIndex = index;
		if (index >= 0) {
			((Item2) items.elementAt(index)).selected = true;
		}
	}

	private boolean inView(Item2 it) {
		return topOf(it) >= scrollY && bottomOf(it) <= scrollY + viewHeight;
	}

	private void focusFirstVisible() {
		for (int i = 0; i < items.size(); i++) {
			Item2 it = (Item2) items.elementAt(i);
			if (focusable(it) && inView(it)) {
				focus(i);
				return;
			}
		}
		focus(-1);
	}

	private int maxScroll() {
		int max = pageHeight - viewHeight;
		return max < 0 ? 0 : max;
	}

	private void scrollTo(int y) {
		if (y > maxScroll()) y = maxScroll();
		if (y < 0) y = 0;
		scrollY = y;
	}

	/** Scrolls so that the whole element, or at least its top, is in view. */
	private void scrollIntoView(Item2 it) {
		if (bottomOf(it) > scrollY + viewHeight) {
			scrollTo(bottomOf(it) - viewHeight);
		}
		if (topOf(it) < scrollY) {
			scrollTo(topOf(it));
		}
	}

	/** DOWN: the next link if it is within reach of the view, else scroll one row. */
	public final void selectNext() {
		if (items.size() == 0) {
			return;
		}
		for (int i = selectedIndex + 1; i < items.size(); i++) {
			Item2 it = (Item2) items.elementAt(i);
			if (focusable(it) && bottomOf(it) > scrollY) {
				if (topOf(it) < scrollY + viewHeight + Pica.rowHeight) {
					focus(i);
					scrollIntoView(it);
					return;
				}
				break;
			}
		}
		scrollTo(scrollY + Pica.rowHeight);
		dropHiddenFocus();
	}

	/** UP: the previous link if it is within reach of the view, else scroll one row. */
	public final void selectPrevious() {
		if (items.size() == 0) {
			return;
		}
		int start = selectedIndex >= 0 ? selectedIndex - 1 : items.size() - 1;
		for (int i = start; i >= 0; i--) {
			Item2 it = (Item2) items.elementAt(i);
			if (focusable(it) && topOf(it) < scrollY + viewHeight) {
				if (bottomOf(it) > scrollY - Pica.rowHeight) {
					focus(i);
					scrollIntoView(it);
					return;
				}
				break;
			}
		}
		scrollTo(scrollY - Pica.rowHeight);
		dropHiddenFocus();
	}

	/** A selection that scrolled out of view is dropped, so FIRE never acts on a hidden link. */
	private void dropHiddenFocus() {
		if (selectedIndex >= 0) {
			Item2 it = (Item2) items.elementAt(selectedIndex);
			if (bottomOf(it) <= scrollY || topOf(it) >= scrollY + viewHeight) {
				focus(-1);
			}
		}
		if (selectedIndex < 0) {
			focusFirstVisible();
		}
	}

	/** '1': one screen up. */
	public final void pageUp() {
		scrollTo(scrollY - (viewHeight - Pica.rowHeight));
		focus(-1);
		focusFirstVisible();
	}

	/** '7': one screen down. */
	public final void pageDown() {
		scrollTo(scrollY + (viewHeight - Pica.rowHeight));
		focus(-1);
		focusFirstVisible();
	}

	/** FIRE: activates the selected element. */
	public final void activateSelected() {
		Object item = getSelected();
		if (item != null) {
			((Item2) item).activate();
		}
	}

	public final void paint(Graphics g) {
		int n = items.size();
		for (int i = 0; i < n; i++) {
			Item2 it = (Item2) items.elementAt(i);
			if (bottomOf(it) > scrollY && topOf(it) < scrollY + viewHeight) {
				it.paint(g, 0, scrollY);
			}
		}
		g.setClip(0, 0, Pica.screenWidth, Pica.screenHeight);

		// Scrollbar strip, as on the other tabs.
		if (pageHeight > viewHeight) {
			int trackTop = ListView.headerHeight + 11;
			int trackHeight = Pica.screenHeight - trackTop - 11;
			int thumbHeight = viewHeight * trackHeight / pageHeight;
			int thumbY = scrollY * trackHeight / pageHeight;
			ListView.paintScrollbar(g, Pica.screenWidth - 11, trackTop, 10, trackHeight, pageHeight, scrollY + viewHeight, thumbY, thumbHeight);
			g.setColor(0);
			if (Pica.upIcon != null && Pica.downIcon != null) {
				ListView.paintArrows(g, Pica.screenWidth - 11, ListView.headerHeight, Pica.screenHeight - 11);
			}
		}

		// While loading: "please wait" and the progress bar at the bottom.
		if (busy) {
			int h = Pica.fontHeight + 4;
			int y = Pica.screenHeight - h;
			g.setColor(242, 245, 255);
			g.fillRect(0, y, Pica.screenWidth, h);
			if (!waiting && progress > 0) {
				g.setColor(132, 149, 202);
				g.fillRect(0, y, progress, h);
			}
			g.setColor(91, 104, 177);
			g.drawRect(0, y, Pica.screenWidth - 1, h - 1);
			g.setColor(0, 0, 0);
			g.drawString(Pica.messages[205], 2, y + 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Tap: on the scrollbar pages; on a link selects it, a second tap activates it. */
	public final void pointerPress(int x, int y) {
		if (x >= Pica.screenWidth - 11) {
			int trackTop = ListView.headerHeight + 11;
			int trackHeight = Pica.screenHeight - trackTop - 11;
			int thumbY = pageHeight > 0 ? trackTop + scrollY * trackHeight / pageHeight : trackTop;
			if (y < trackTop) {
				scrollTo(scrollY - Pica.rowHeight);
			} else if (y >= Pica.screenHeight - 11) {
				scrollTo(scrollY + Pica.rowHeight);
			} else if (y < thumbY) {
				scrollTo(scrollY - (viewHeight - Pica.rowHeight));
			} else {
				scrollTo(scrollY + (viewHeight - Pica.rowHeight));
			}
			dropHiddenFocus();
			return;
		}
		int py = y - ListView.headerHeight + scrollY;
		for (int i = 0; i < items.size(); i++) {
			Item2 it = (Item2) items.elementAt(i);
			if (focusable(it) && py >= topOf(it) && py <= bottomOf(it)
					&& (!it.singleLine || (x >= it.x && x <= it.x + it.width))) {
				if (i == selectedIndex) {
					activateSelected();
				} else {
					focus(i);
				}
				return;
			}
		}
	}

	/** Drag on the scrollbar strip: the page follows the finger. */
	public final void pointerDrag(int x, int y) {
		int trackTop = ListView.headerHeight + 11;
		int trackHeight = Pica.screenHeight - trackTop - 11;
		if (trackHeight > 0) {
			scrollTo((y - trackTop) * pageHeight / trackHeight - viewHeight / 2);
			dropHiddenFocus();
		}
	}

	public final void removeCommands(TabCanvas tab, int row) {
		((Displayable) tab).removeCommand(backCommand);
		((Displayable) tab).removeCommand(homeCommand);
		((Displayable) tab).removeCommand(refreshCommand);
	}

	public final void addCommands(TabCanvas tab, int row) {
		((Displayable) tab).addCommand(backCommand);
		((Displayable) tab).addCommand(homeCommand);
		((Displayable) tab).addCommand(refreshCommand);
		((Displayable) tab).setCommandListener(tab);
	}

	/** Back, Home and Refresh open their page like a link does. */
	public final void onCommand(Command cmd) {
		if (cmd == backCommand) {
			if (previousUrl != null) {
				Pica.openUrl(previousUrl, (byte) -1);
			}
		} else if (cmd == homeCommand) {
			if (homeUrl != null) {
				Pica.openUrl(homeUrl, (byte) -1);
			}
		} else if (cmd == refreshCommand) {
			if (currentUrl != null) {
				Pica.openUrl(currentUrl, (byte) -1);
			}
		}
	}
}
