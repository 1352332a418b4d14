package pica;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// Canvas showing the tabbed screens
public final class TabCanvas extends Canvas implements CommandListener {
	// Tab index
	private int tabIndex = 0;
	
	// Current displayed screen
	public static ListView current;
	
	// Screen vector
	public Vector screens;
	
	// Rows
	public int savedIndex;
	
	// Ellipsis width
	public static int ellipsisWidth =Pica.font.stringWidth("...");
	
	// Actions handled by dispatchAction
	private static int TAB_FIRST = 0;
	private static int TAB_SECOND = 1;
	private static int TAB_THIRD = 2;
	private static int TAB_FOURTH = 3;
	
	// Alignment indices
	public static byte ALIGN_START = 0;
	public static byte ALIGN_END = 1;
	public static byte ALIGN_TIME = 2;
	
	// Offsets
	private static int margin = 2;
	/**
	 * Additive operators bind tighter than shift, so this is (24 - fontHeight) / 2: a 16 px font
	 * gives 4, centring text in the 24 px toolbar.
	 */
	private static int baselineY =24 - Pica.fontHeight >> 1;
	
	// Set after a first tap on the chat header
	public boolean tapArmed = false;
	
	// Row height
	public static int headerHeight = ListView.rowHeight + Pica.lineHeight;
	
	public TabCanvas() {
		super();
		
		// Create a vector for tabs
		screens = new Vector();
	}
	
	// Draw the canvas
	public final void paint(Graphics g) {
		// Set the font
		g.setFont(Pica.font);
		
		// Erase
		clearBackground(g);
		
		// Paint the current screen
		current.onExit();
		// A failing screen paint is caught so the toolbar is still drawn over it.
		try {
			current.paint(g);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Draw the tab bar
		drawToolbar(g);
		
		// Collects when under 10000 bytes are free.
		if (Runtime.getRuntime().freeMemory() < 10000) {
			// Garbage collect
			System.gc();
		}
	}
	
	// Select a tab
	public final void selectTab(int tabIndex) {
		// Set the index
		this.tabIndex = tabIndex;
		
		// Get the listings
		if (current != null)    current.removeCommands(this, 
			current.getRowCount());
		// Commands of the old screen are removed before the new screen adds its own; tabIndex must
		// be below screens.size().
		ListView listings = (ListView)screens.elementAt(tabIndex);
		
		// Set the screen
		listings.onExit();
		listings.addCommands(this, listings.getRowCount());
		current = listings;
		current.onEnter();
	}
	
	protected final void keyPressed(int keyCode) {
		// Any key returns automatic refresh to the first interval.
		if (!Pica.manualRefresh) {
			// Reset the refresh interval
			Pica.refreshInterval = Pica.refreshIntervals[0];
			Pica.refreshReset = true;
		}
		
		// Handle game actions
		switch (getGameAction(keyCode)) {
			case Canvas.UP:
				// Select the previous entry
				if (current instanceof Navigator || current instanceof TrackListScreen) {
					// List screens go through dispatchAction so their commands follow row count
					// changes.
					dispatchAction(TAB_FIRST);
				}
				else {
					current.selectPrevious();
				}
				break;
			case Canvas.DOWN:
				// Select the next entry
				if (current instanceof Navigator || current instanceof TrackListScreen) {
					dispatchAction(TAB_SECOND);
				}
				else {
					current.selectNext();
				}
				break;
			case Canvas.LEFT:
				// Select the previous tab
				if (Pica.tabsEnabled) {
					previousTab();
				}
				break;
			case Canvas.RIGHT:
				// Select the next tab
				if (Pica.tabsEnabled) {
					nextTab();
				}
				break;
			case Canvas.FIRE:
				current.onUpdate();
				break;
		}
		
		// Handle keypad events (numbers)
		switch (keyCode) {
			case 35:
				// Toggle sound
				toggleSound();
				break;
			case 42:
				// Show the menu
				Pica.display.setCurrent(new MenuScreen(this));
				break;
			case 48:
				cycleMode();
				break;
			case 49:
				// Page up
				if (current instanceof Navigator || current instanceof TrackListScreen) {
					dispatchAction(TAB_THIRD);
				}
				else {
					current.pageUp();
				}
				break;
			case 51:
				if (!(current instanceof InfoView)) {
					// Row count before the change; commands are swapped only if it differs
					// afterwards.
					savedIndex = current.getRowCount();
					current.onShow();
					current.onExit();
					current.onEnter();
					if (savedIndex != current.getRowCount())	    current.switchCommands(this, savedIndex, 
						current.getRowCount());
				}
				break;
			case 55:
				// Page down
				if (current instanceof Navigator || current instanceof TrackListScreen) {
					dispatchAction(TAB_FOURTH);
				}
				else {
					current.pageDown();
				}
				break;
			case 57:
				if (!(current instanceof InfoView)) {
					savedIndex = current.getRowCount();
					current.onHide();
					current.onExit();
					current.onEnter();
					if (savedIndex != current.getRowCount())	    current.switchCommands(this, savedIndex, 
						current.getRowCount());
				}
				break;
			default:
				break;
		}
		
		// Repaint
		repaint();
	}
	
	private void previousTab() {
		tabIndex = screens.indexOf(current);
		
		// No tab switching from the fourth screen
		if (tabIndex == 3)	    return;
		
		if (tabIndex > 0) {
			tabIndex--;
			selectTab(tabIndex);
		}
	}
	
	private void nextTab() {
		tabIndex = screens.indexOf(current);
		
		// No tab switching from the fourth screen
		if (tabIndex == 3)	    return;
		
		if (tabIndex < screens.size() - 1) {
			tabIndex++;
			selectTab(tabIndex);
		}
	}
	
	// Handle any commands for this screen when triggered
	public final void commandAction(Command command, 
	Displayable displ) {
		if (current != null) {
			current.onCommand(command);
		}
		
		// Reset the refresh interval
		if (!Pica.manualRefresh) {
			Pica.refreshInterval = Pica.refreshIntervals[0];
			Pica.refreshReset = true;
		}
		repaint();
	}
	
	// Draw a toolbar at the top of the window
	private void drawToolbar(Graphics g) {
		// Catch all exceptions
		try {
			// Tile the toolbar background
			int tileCount = Pica.screenWidth / Pica.toolbarImage.getWidth();
			// Rounds up so the tiles cover the whole width: 240 px with 100 px tiles needs 3
			// tiles.
			if (tileCount * Pica.toolbarImage.getWidth() != Pica.screenWidth)	    ++tileCount;
			
			for (int i = 0; i < tileCount; ++i) {
				g.drawImage(Pica.toolbarImage, i * Pica.toolbarImage.getWidth(), 0, Graphics.TOP | 
					Graphics.LEFT);
			}
			
			// Draw the appropriate title bar for the screen
			if (tabIndex == 0) {
				drawStatusIcon(g);
				
				// Draw the status text
				g.setColor(0, 0, 0);
				g.drawString(Pica.statusHeader, Node.textX, baselineY, 
					Graphics.TOP | Graphics.LEFT);
				
				// Draw tab icons if appropriate
				if (Pica.tabsEnabled) {
					Pica.drawRegion(g, Pica.screenWidth - 48, 0, Pica.tabIcons, 48, 
						0, 24, 24);
					
					Pica.drawRegion(g, Pica.screenWidth - 24, 0, Pica.tabIcons, 48, 
						0, 24, 24);
					
					Pica.drawRegion(g, Pica.screenWidth - 48, 0, Pica.tabIcons, 0, 
						0, 48, 24);
				}
			}
			else if (tabIndex == 1) {
				if (Pica.tabsEnabled) {
					Pica.drawRegion(g, 2, 0, Pica.tabIcons, 48, 
						0, 24, 24);
					
					drawStatusIcon(g);
					
					Pica.drawRegion(g, 2 + 24, 0, 
						Pica.tabIcons, 0, 0, 24, 24);
					
					Pica.drawRegion(g, Pica.screenWidth - 24, 0, Pica.tabIcons, 48, 
						0, 24, 24);
					
					Pica.drawRegion(g, Pica.screenWidth - 24, 0, Pica.tabIcons, 24, 
						0, 24, 24);
				}
				else {
					drawTitleBar(g);
				}
			}
			else if (tabIndex == 2) {
				Pica.drawRegion(g, 2, 0, 
					Pica.tabIcons, 48, 0, 24, 24);
				Pica.drawRegion(g, 2 + 24, 0, Pica.tabIcons, 48, 
					0, 24, 24);
				
				drawStatusIcon(g);
				
				Pica.drawRegion(g, 2 + 24, 0, Pica.tabIcons, 0, 
					0, 24, 24);
				Pica.drawRegion(g, 2 + 24 + 24, 0, Pica.tabIcons, 24, 
					0, 24, 24);
				
				// Draw the title of the screen
				int origColor = g.getColor();
				g.setColor(0x000000);
				g.drawString(Pica.infoView.title, 79, baselineY, 
					Graphics.TOP | Graphics.LEFT);
				g.setColor(origColor);
			}
			else if (tabIndex == 3) {
				drawTitleBar(g);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Draw a statusIcon to represent the current client state
	private static void drawStatusIcon(Graphics g) {
		// Only presence states 4, 5, 6 and 9 draw an icon; the strip holds 20 px frames, so x is
		// 20 times the frame.
		if (Pica.presenceState == 4) {
			Pica.drawRegion(g, Node.iconX, margin, Pica.statusIcons, 
				80, 0, 20, 20);
			return;
		}
		if (Pica.presenceState == 5) {
			Pica.drawRegion(g, Node.iconX, margin, Pica.statusIcons, 
				100, 0, 20, 20);
			return;
		}
		if (Pica.presenceState == 6) {
			Pica.drawRegion(g, Node.iconX, margin, Pica.statusIcons, 
				120, 0, 20, 20);
			return;
		}
		if (Pica.presenceState == 9) {
			Pica.drawRegion(g, Node.iconX, margin, Pica.statusIcons, 
				140, 0, 20, 20);
			return;
		}
	}
	
	// Draw the title of a conversation window
	private void drawTitleBar(Graphics g) {
		g.setColor(0, 0, 0);
		g.setFont(Pica.font);
		
		// Draw the icon
		if (Pica.chatView.contact.kind == (byte)1) {
			Pica.drawRegion(g, Node.iconX, margin, Pica.statusIcons, 
				20, 0, 20, 20);
		}
		else {
			// Status n uses frame n, at x = 20 * n.
			Pica.drawRegion(g, Node.iconX, margin, Pica.statusIcons, 
				20 * Pica.chatView.contact.status, 
				0, 20, 20);
		}
		
		// Draw the title
		String header = truncateText(getDisplayName(Pica.chatView.contact), ALIGN_START);
		g.drawString(header, Node.textX, baselineY, 
			Graphics.TOP | Graphics.LEFT);
		
		// Draw the pending chats
		if (Pica.chatQueue.size() > 0)	    Pica.chatView.queueBar.paint(g);
	}
	
	// Shorten the text to fit the available width
	public static String truncateText(String text, int alignment) {
		// Null or blank text gives an empty string.
		if (text == null || text.trim().length() == 0)	    return "";
		
		int index = 0;
		int width = 0;
		boolean truncated = false;
		int maxWidth = 0;
		// Each layout reserves 12 px plus the ellipsis; the time layout also reserves a sample
		// "(88:88):" timestamp. Any other alignment leaves maxWidth 0, giving one character and
		// "...".
		if (alignment == ALIGN_START)	    maxWidth = Pica.screenWidth - Node.textX - 12 - ellipsisWidth;
		else if (alignment == ALIGN_END)	    maxWidth = Pica.screenWidth - Node.nameX - 12 - ellipsisWidth;
		else if (alignment == ALIGN_TIME)	    maxWidth = Pica.screenWidth - ListView.margin - Pica.font.stringWidth("(88:88):") - 12 - ellipsisWidth;
		char[] chars = text.toCharArray();
		
		int lastIndex = 0;
		for (index = 0; index < text.length(); ++index) {
			width = width + Pica.font.charWidth(chars[index]);
			// Stops at the first character that reaches maxWidth; lastIndex is the last one before
			// it. With maxWidth 20 and 6 px characters, widths are 6, 12, 18, 24, so three
			// characters plus "..." are kept. Even when the first character overflows, it is still
			// kept.
			if (width >= maxWidth) {
				truncated = true;
				break;
			}
			lastIndex = index;
		}
		if (!truncated)	    return text.substring(0, lastIndex+1);
		
		StringBuffer buffer = new StringBuffer();
		return buffer.append(text.substring(0, lastIndex + 1)).append("...").toString();
	}
	
	// Name shown for a contact
	private static String getDisplayName(Contact c) {
		String header = null;
		if (c == null)	    return null;
		
		// Statuses 7 and 8 show the user name, all others the nickname.
		if (c.status == 7 || c.status == 8) {
			header = c.userName;
		}
		else {
			header = c.nickName;
		}
		return header;
	}
	
	private static void clearBackground(Graphics g) {
		g.setColor(255, 255, 255);
		
		// Resets the clip first so a clip left by earlier drawing cannot limit the clear.
		g.setClip(0, 0, Pica.screenWidth, Pica.screenHeight);
		g.fillRect(0, 0, Pica.screenWidth, Pica.screenHeight);
		
		g.setColor(0, 0, 0);
	}
	
	/**
	 * Cycles 1 to 4 and back to 1: modes 1 to 3 are manual with 10, 20 and 60, mode 4 returns to
	 * automatic refresh.
	 */
	private void cycleMode() {
		// Modes are set to repeat
		Pica.refreshMode++;
		if (Pica.refreshMode > 4)	    Pica.refreshMode = 1;
		
		// Initialize the message string
		String message = "";
		
		// Handle the mode setting
		switch (Pica.refreshMode) {
			case 1:
				Pica.manualRefresh = true;
				Pica.refreshInterval = 10;
				message = Pica.texts[47];
				break;
			case 2:
				Pica.manualRefresh = true;
				Pica.refreshInterval = 20;
				message = Pica.texts[48];
				break;
			case 3:
				Pica.manualRefresh = true;
				Pica.refreshInterval = 60;
				message = Pica.texts[49];
				break;
			case 4:
				Pica.manualRefresh = false;
				Pica.refreshReset = true;
				Pica.refreshInterval = Pica.refreshIntervals[0];
				message = Pica.texts[198];
				break;
		}
		
		if (Pica.refreshMode < 4)    Pica.showInfo(Pica.texts[35], new StringBuffer().append(Pica.texts[50]).append(" ").
		append(message).append("\n").append(Pica.texts[51]).
		append(" ").append(Pica.refreshInterval).append(" ").append(Pica.texts[52]).toString(), this);
		else    Pica.showInfo(Pica.texts[35], Pica.texts[199], this);
	}
	
	private void toggleSound() {
		Pica.loginForm.soundEnabled = !Pica.loginForm.soundEnabled;
		
		// Saved at once so the setting persists.
		Pica.loginForm.saveSettings();
		
		if (Pica.loginForm.soundEnabled)    Pica.showTimedAlert(Pica.texts[53], 2000, this);
		else    Pica.showTimedAlert(Pica.texts[54], 2000, this);
	}
	
	protected final void pointerPressed(int x, int y) {
		// Tap on the toolbar
		if (y <= 24) {
			if (current instanceof ChatView) {
				if (tapArmed)	    tapArmed = false;
				return;
			}
			
			if (Pica.tabsEnabled) {
				if (tapArmed)	    tapArmed = false;
				
				if (current instanceof Navigator) {
					if (ListView.isInside(x, 
							y, Pica.screenWidth - 48, 0, 24, 24)) {
						selectTab(1);
					}
					else if (ListView.isInside(x, 
							y, Pica.screenWidth - 24, 0, 24, 24)) {
						selectTab(2);
					}
				}
				else if (current instanceof TrackListScreen) {
					if (ListView.isInside(x, 
							y, 2, 0, 24, 24)) {
						selectTab(0);
					}
					else if (ListView.isInside(x, 
							y, Pica.screenWidth - 24, 0, 24, 24)) {
						selectTab(2);
					}
				}
				else if (current instanceof InfoView) {
					if (ListView.isInside(x, 
							y, 2, 0, 24, 24)) {
						selectTab(0);
					}
					else if (ListView.isInside(x, 
							y, 2 + 24, 0, 24, 24)) {
						selectTab(1);
					}
				}
			}
		}
		else {
			if (current instanceof Navigator) {
				Navigator list = Pica.navigator;
				list.pointerPress(x,  y);
			}
			else if (current instanceof ChatView) {
				// A second tap on the header opens the pending chats
				if (ListView.isInside(x, y, 0,  
						ListView.rowHeight, Pica.screenWidth, 
						Pica.lineHeight) && Pica.chatQueue.size() > 0) {
					try {
						if (tapArmed) {
							Pica.chatView.queueBar.open();
						}
						else {
							tapArmed = true;
						}
					}
					catch (Exception e) {}
				}
				else {
					if (tapArmed)	    tapArmed = false;
					
					ChatView chat = Pica.chatView;
					chat.pointerPress(x, y);
				}
			}
			
			if (Pica.tabsEnabled) {
				if (current instanceof InfoView) {
					Pica.infoView.pointerPress(x, y);
				}
				else if (current instanceof TrackListScreen) {
					Pica.trackList.pointerPress(x, y);
				}
			}
		}
		// Repaint screen
		repaint();
	}
	
	protected final void pointerReleased(int x, int y) {
		if (current instanceof Navigator) {
			Pica.navigator.pointerRelease();
			// Repaint screen
			repaint();
		}
		
		if (Pica.tabsEnabled) {
			if (current instanceof TrackListScreen) {
				Pica.trackList.pointerRelease();
				
				// Repaint screen
				repaint();
			}
		}
	}
	
	protected final void pointerDragged(int x, int y) {
		// Only drags on the scrollbar
		if (x >= Pica.screenWidth - 11) {
			if (current instanceof ChatView) {
				ChatView chat = Pica.chatView;
				chat.pointerDrag(x, y);
			}
			else if (current instanceof Navigator) {
				Navigator list = Pica.navigator;
				list.pointerDrag(y);
			}
			
			if (Pica.tabsEnabled) {
				if (current instanceof InfoView) {
					Pica.infoView.pointerDrag(x, y);
				}
				else if (current instanceof TrackListScreen) {
					Pica.trackList.pointerDrag(y);
				}
			}
			
			// Repaint screen
			repaint();
		}
	}
	
	// Repaint if the given screen is shown
	public final void repaintIfCurrent(ListView list) {
		if (list == current) {
			// Repaint screen
			repaint();
		}
	}
	
	private void dispatchAction(int state) {
		// Row count before the action, so the command set can follow a change.
		savedIndex = current.getRowCount();
		
		if (state == TAB_FIRST)	    current.selectPrevious();
		else if (state == TAB_SECOND)	    current.selectNext();
		else if (state == TAB_THIRD)	    current.pageUp();
		else if (state == TAB_FOURTH)	    current.pageDown();
		
		current.onExit();
		current.onEnter();
		
		if (savedIndex != current.getRowCount())	    current.switchCommands(this, savedIndex, 
			current.getRowCount());
	}
}
