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
	
	// Command set before a key's action
	public int lastCommandSet;
	
	// Ellipsis width
	public static int ellipsisWidth =Pica.font.stringWidth("...");
	
	// Moves handled by dispatchAction
	private static int MOVE_PREVIOUS = 0;
	private static int MOVE_NEXT = 1;
	private static int MOVE_PAGE_UP = 2;
	private static int MOVE_PAGE_DOWN = 3;
	
	// Alignment indices
	public static byte ALIGN_START = 0;
	public static byte ALIGN_END = 1;
	public static byte ALIGN_TIME = 2;
	
	// Offsets
	private static int margin = 2;
	/**
	 * Additive operators bind tighter than shift, so this is (28 - fontHeight) / 2: a 16 px font
	 * gives 6, centring text in the 28 px toolbar.
	 */
	private static int baselineY =28 - Pica.fontHeight >> 1;
	
	// Set after a first tap on the chat header
	public boolean tapArmed = false;
	
	// Top of the chat rows: the tab bar plus the chat header
	public static int baseOffset = ListView.headerHeight + Pica.rowHeight;
	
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
		current.prepareLayout();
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
			current.commandSet());
		// Commands of the old screen are removed before the new screen adds its own; tabIndex must
		// be below screens.size().
		ListView screen = (ListView)screens.elementAt(tabIndex);
		
		// Set the screen
		screen.prepareLayout();
		screen.addCommands(this, screen.commandSet());
		current = screen;
		current.restartMarquee();
	}
	
	protected final void keyPressed(int keyCode) {
		// Any key returns automatic refresh to the first interval.
		if (!Pica.manualRefresh) {
			// Reset the refresh interval
			Pica.interval = Pica.delays[0];
			Pica.refreshReset = true;
		}
		
		// Handle game actions
		switch (getGameAction(keyCode)) {
			case Canvas.UP:
				// Select the previous entry
				if (current instanceof ContactListScreen || current instanceof TrackListScreen) {
					// List screens go through dispatchAction so their commands follow command set
					// changes.
					dispatchAction(MOVE_PREVIOUS);
				}
				else {
					current.selectPrevious();
				}
				break;
			case Canvas.DOWN:
				// Select the next entry
				if (current instanceof ContactListScreen || current instanceof TrackListScreen) {
					dispatchAction(MOVE_NEXT);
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
				current.activateSelected();
				break;
		}
		
		// Handle keypad events (numbers)
		switch (keyCode) {
			case Canvas.KEY_POUND:
				// Toggle sound
				toggleSound();
				break;
			case Canvas.KEY_STAR:
				// Show the menu
				Pica.display.setCurrent(new SettingsForm(this));
				break;
			case Canvas.KEY_NUM0:
				cycleMode();
				break;
			case Canvas.KEY_NUM1:
				// Page up
				if (current instanceof ContactListScreen || current instanceof TrackListScreen) {
					dispatchAction(MOVE_PAGE_UP);
				}
				else {
					current.pageUp();
				}
				break;
			case Canvas.KEY_NUM3:
				if (!(current instanceof WebBrowser)) {
					// Command set before the change; commands are swapped only if it differs
					// afterwards.
					lastCommandSet = current.commandSet();
					current.collapseAll();
					current.prepareLayout();
					current.restartMarquee();
					if (lastCommandSet != current.commandSet())	    current.switchCommands(this, lastCommandSet, 
						current.commandSet());
				}
				break;
			case Canvas.KEY_NUM7:
				// Page down
				if (current instanceof ContactListScreen || current instanceof TrackListScreen) {
					dispatchAction(MOVE_PAGE_DOWN);
				}
				else {
					current.pageDown();
				}
				break;
			case Canvas.KEY_NUM9:
				if (!(current instanceof WebBrowser)) {
					lastCommandSet = current.commandSet();
					current.expandAll();
					current.prepareLayout();
					current.restartMarquee();
					if (lastCommandSet != current.commandSet())	    current.switchCommands(this, lastCommandSet, 
						current.commandSet());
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
			Pica.interval = Pica.delays[0];
			Pica.refreshReset = true;
		}
		repaint();
	}
	
	// Draw a toolbar at the top of the window
	private void drawToolbar(Graphics g) {
		// Catch all exceptions
		try {
			// Tile the toolbar background
			int tileCount = Pica.screenWidth / Pica.titleImage.getWidth();
			// Rounds up so the tiles cover the whole width: 240 px with 100 px tiles needs 3
			// tiles.
			if (tileCount * Pica.titleImage.getWidth() != Pica.screenWidth)	    ++tileCount;
			
			for (int i = 0; i < tileCount; ++i) {
				g.drawImage(Pica.titleImage, i * Pica.titleImage.getWidth(), 0, Graphics.TOP | 
					Graphics.LEFT);
			}
			
			// Draw the appropriate title bar for the screen
			if (tabIndex == 0) {
				drawStatusIcon(g);
				
				// Draw the status text
				g.setColor(0, 0, 0);
				g.drawString(Pica.headerNickname, IconDrawer.secondSlotX, baselineY, 
					Graphics.TOP | Graphics.LEFT);
				
				// Draw tab icons if appropriate
				if (Pica.tabsEnabled) {
					Pica.drawClippedImage(g, Pica.screenWidth - 56, 0, Pica.tabImage, 56, 
						0, 28, 28);
					
					Pica.drawClippedImage(g, Pica.screenWidth - 28, 0, Pica.tabImage, 56, 
						0, 28, 28);
					
					Pica.drawClippedImage(g, Pica.screenWidth - 56, 0, Pica.tabImage, 0, 
						0, 56, 28);
				}
			}
			else if (tabIndex == 1) {
				if (Pica.tabsEnabled) {
					Pica.drawClippedImage(g, 2, 0, Pica.tabImage, 56, 
						0, 28, 28);
					
					drawStatusIcon(g);
					
					Pica.drawClippedImage(g, 2 + 28, 0, 
						Pica.tabImage, 0, 0, 28, 28);
					
					Pica.drawClippedImage(g, Pica.screenWidth - 28, 0, Pica.tabImage, 56, 
						0, 28, 28);
					
					Pica.drawClippedImage(g, Pica.screenWidth - 28, 0, Pica.tabImage, 28, 
						0, 28, 28);
				}
				else {
					drawTitleBar(g);
				}
			}
			else if (tabIndex == 2) {
				Pica.drawClippedImage(g, 2, 0, 
					Pica.tabImage, 56, 0, 28, 28);
				Pica.drawClippedImage(g, 2 + 28, 0, Pica.tabImage, 56, 
					0, 28, 28);
				
				drawStatusIcon(g);
				
				Pica.drawClippedImage(g, 2 + 28, 0, Pica.tabImage, 0, 
					0, 28, 28);
				Pica.drawClippedImage(g, 2 + 28 + 28, 0, Pica.tabImage, 28, 
					0, 28, 28);
				
				// Draw the title of the screen
				int origColor = g.getColor();
				g.setColor(0x000000);
				g.drawString(Pica.contentBrowser.title, 91, baselineY, 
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
		// Only presence states 4, 5, 6 and 9 draw an icon; the strip holds 24 px frames, so x is
		// 24 times the frame, and 9 uses frame 7.
		if (Pica.presence == 4) {
			Pica.drawClippedImage(g, IconDrawer.gap, margin, Pica.stateImage, 
				96, 0, 24, 24);
			return;
		}
		if (Pica.presence == 5) {
			Pica.drawClippedImage(g, IconDrawer.gap, margin, Pica.stateImage, 
				120, 0, 24, 24);
			return;
		}
		if (Pica.presence == 6) {
			Pica.drawClippedImage(g, IconDrawer.gap, margin, Pica.stateImage, 
				144, 0, 24, 24);
			return;
		}
		if (Pica.presence == 9) {
			Pica.drawClippedImage(g, IconDrawer.gap, margin, Pica.stateImage, 
				168, 0, 24, 24);
			return;
		}
	}
	
	// Draw the title of a conversation window
	private void drawTitleBar(Graphics g) {
		g.setColor(0, 0, 0);
		g.setFont(Pica.font);
		
		// Draw the icon
		if (Pica.chatWindow.session.style == (byte)1) {
			Pica.drawClippedImage(g, IconDrawer.gap, margin, Pica.stateImage, 
				24, 0, 24, 24);
		}
		else {
			// Status n uses frame n, at x = 24 * n.
			Pica.drawClippedImage(g, IconDrawer.gap, margin, Pica.stateImage, 
				24 * Pica.chatWindow.session.iconIndex, 
				0, 24, 24);
		}
		
		// Draw the title
		String header = truncateText(getDisplayName(Pica.chatWindow.session), ALIGN_START);
		g.drawString(header, IconDrawer.secondSlotX, baselineY, 
			Graphics.TOP | Graphics.LEFT);
		
		// Draw the pending chats
		if (Pica.chatQueue.size() > 0)	    Pica.chatWindow.updater.paint(g);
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
		if (alignment == ALIGN_START)	    maxWidth = Pica.screenWidth - IconDrawer.secondSlotX - 12 - ellipsisWidth;
		else if (alignment == ALIGN_END)	    maxWidth = Pica.screenWidth - IconDrawer.thirdSlotX - 12 - ellipsisWidth;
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
		
		return new StringBuffer().append(text.substring(0, lastIndex + 1)).append("...").toString();
	}
	
	// Name shown for a contact
	private static String getDisplayName(ListEntry c) {
		String header = null;
		if (c == null)	    return null;
		
		// Statuses 7 and 8 show the user name, all others the nickname.
		if (c.iconIndex == 7 || c.iconIndex == 8) {
			header = c.nickname;
		}
		else {
			header = c.detail;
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
		Pica.speedLevel++;
		if (Pica.speedLevel > 4)	    Pica.speedLevel = 1;
		
		// Initialize the message string
		String message = "";
		
		// Handle the mode setting
		switch (Pica.speedLevel) {
			case 1:
				Pica.manualRefresh = true;
				Pica.interval = 10;
				message = Pica.messages[47];
				break;
			case 2:
				Pica.manualRefresh = true;
				Pica.interval = 20;
				message = Pica.messages[48];
				break;
			case 3:
				Pica.manualRefresh = true;
				Pica.interval = 60;
				message = Pica.messages[49];
				break;
			case 4:
				Pica.manualRefresh = false;
				Pica.refreshReset = true;
				Pica.interval = Pica.delays[0];
				message = Pica.messages[198];
				break;
		}
		
		if (Pica.speedLevel < 4)    Pica.showDialog(Pica.messages[35], new StringBuffer().append(Pica.messages[50]).append(" ").
		append(message).append("\n").append(Pica.messages[51]).
		append(" ").append(Pica.interval).append(" ").append(Pica.messages[52]).toString(), this);
		else    Pica.showDialog(Pica.messages[35], Pica.messages[199], this);
	}
	
	private void toggleSound() {
		Pica.loginScreen.messageSoundEnabled = !Pica.loginScreen.messageSoundEnabled;
		
		// Saved at once so the setting persists.
		Pica.loginScreen.saveSettings();
		
		if (Pica.loginScreen.messageSoundEnabled)    Pica.showInfoAlert(Pica.messages[53], 2000, this);
		else    Pica.showInfoAlert(Pica.messages[54], 2000, this);
	}
	
	protected final void pointerPressed(int x, int y) {
		// Tap on the toolbar
		if (y <= 28) {
			if (current instanceof ListPage) {
				if (tapArmed)	    tapArmed = false;
				return;
			}
			
			if (Pica.tabsEnabled) {
				if (tapArmed)	    tapArmed = false;
				
				if (current instanceof ContactListScreen) {
					if (ListView.isInside(x, 
							y, Pica.screenWidth - 56, 0, 28, 28)) {
						selectTab(1);
					}
					else if (ListView.isInside(x, 
							y, Pica.screenWidth - 28, 0, 28, 28)) {
						selectTab(2);
					}
				}
				else if (current instanceof TrackListScreen) {
					if (ListView.isInside(x, 
							y, 2, 0, 28, 28)) {
						selectTab(0);
					}
					else if (ListView.isInside(x, 
							y, Pica.screenWidth - 28, 0, 28, 28)) {
						selectTab(2);
					}
				}
				else if (current instanceof WebBrowser) {
					if (ListView.isInside(x, 
							y, 2, 0, 28, 28)) {
						selectTab(0);
					}
					else if (ListView.isInside(x, 
							y, 2 + 28, 0, 28, 28)) {
						selectTab(1);
					}
				}
			}
		}
		else {
			if (current instanceof ContactListScreen) {
				Pica.contactList.pointerPress(x,  y);
			}
			else if (current instanceof ListPage) {
				// A second tap on the header opens the pending chats
				if (ListView.isInside(x, y, 0,  
						ListView.headerHeight, Pica.screenWidth, 
						Pica.rowHeight) && Pica.chatQueue.size() > 0) {
					try {
						if (tapArmed) {
							Pica.chatWindow.updater.refresh();
						}
						else {
							tapArmed = true;
						}
					}
					catch (Exception e) {}
				}
				else {
					if (tapArmed)	    tapArmed = false;
					
					Pica.chatWindow.pointerPress(x, y);
				}
			}
			
			if (Pica.tabsEnabled) {
				if (current instanceof WebBrowser) {
					Pica.contentBrowser.pointerPress(x, y);
				}
				else if (current instanceof TrackListScreen) {
					Pica.serviceList.onPointerPressed(x, y);
				}
			}
		}
		// Repaint screen
		repaint();
	}
	
	protected final void pointerReleased(int x, int y) {
		if (current instanceof ContactListScreen) {
			Pica.contactList.pointerRelease();
			// Repaint screen
			repaint();
		}
		
		if (Pica.tabsEnabled) {
			if (current instanceof TrackListScreen) {
				Pica.serviceList.refresh();
				
				// Repaint screen
				repaint();
			}
		}
	}
	
	protected final void pointerDragged(int x, int y) {
		// Only drags on the scrollbar
		if (x >= Pica.screenWidth - 11) {
			if (current instanceof ListPage) {
				Pica.chatWindow.pointerDrag(x, y);
			}
			else if (current instanceof ContactListScreen) {
				Pica.contactList.pointerDrag(x, y);
			}
			
			if (Pica.tabsEnabled) {
				if (current instanceof WebBrowser) {
					Pica.contentBrowser.pointerDrag(x, y);
				}
				else if (current instanceof TrackListScreen) {
					Pica.serviceList.scrollTo(y);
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
	
	private void dispatchAction(int move) {
		// Command set before the action, so the command set can follow a change.
		lastCommandSet = current.commandSet();
		
		if (move == MOVE_PREVIOUS)	    current.selectPrevious();
		else if (move == MOVE_NEXT)	    current.selectNext();
		else if (move == MOVE_PAGE_UP)	    current.pageUp();
		else if (move == MOVE_PAGE_DOWN)	    current.pageDown();
		
		current.prepareLayout();
		current.restartMarquee();
		
		if (lastCommandSet != current.commandSet())	    current.switchCommands(this, lastCommandSet, 
			current.commandSet());
	}
}
