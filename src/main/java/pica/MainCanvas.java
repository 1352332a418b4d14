package pica;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

// Top-level Canvas that paints the current screen, draws the information bar,
// dispatches key and command events to the active ListBase, and switches pages.
public final class MainCanvas extends Canvas implements CommandListener {
	/**
	 * The screens list starts empty. Screens must be added before showScreen, whose index is a
	 * Vector position and throws if out of range.
	 */
	public MainCanvas() {
		screens = new Vector();
	}

	// Paint the current screen and the tab bar.
	public final void paint(Graphics g) {
		// paint dereferences currentScreen without a check, so showScreen must run before the
		// first repaint.
		g.setFont(Pica.font);
		clearBackground(g);
		currentScreen.prepareLayout();

		// A failing screen paint is printed and swallowed, so the tab and information bar are
		// still drawn over it.
		try {
			// Draw the current screen
			currentScreen.paint(g);
		} catch (Exception re) {
			re.printStackTrace();
		}

		// Draw the tab bar or information bar
		drawChrome(g);

		// When free memory is below 10000 bytes, a collection is requested after each paint.
		if (Runtime.getRuntime().freeMemory() < 10000) {
			System.gc();
		}

		return;
	}

	// Show the screen at the given tab index
	public final void showScreen(int i) {
		// drawChrome picks its layout from this index, not from the class of the screen.
		tabIndex = i;
		if (currentScreen != null) {
			// The outgoing screen's commands are detached before the incoming screen attaches its
			// own.
			currentScreen.removeCommands(this, currentScreen.commandSet());
		}

		// Attach a ListBase to this Canvas
		ListBase nextScreen;
		(nextScreen = (ListBase) screens.elementAt(i)).prepareLayout();
		nextScreen.addCommands(this, nextScreen.commandSet());
		currentScreen = nextScreen;
		// Notify the ListBase that it's been switched to
		currentScreen.restartMarquee();

		return;
	}

	// Handle a single key press
	protected final void keyPressed(int keyCode) {
		// Any key press resets the refresh interval to the first entry, unless cycleMode picked a
		// fixed interval.
		if (!Pica.manualRefresh) {
			Pica.interval = Pica.delays[0];
			Pica.refreshReset = true;
		}

		// These are the Canvas game action constants: 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT, 8 FIRE. Both
		// switches run for every key, so a key that maps to a game action and is also one of the
		// digit codes below gets both handlings.
		switch (getGameAction(keyCode)) {
			case Canvas.UP :
				// These screen types go through runAction, so their commands are refreshed when
				// the move changes the command set.
				if ((Object) currentScreen instanceof ContactListScreen || currentScreen instanceof GroupedMenu) {
					runAction(MOVE_PREVIOUS);
				} else {
					currentScreen.moveUp();
				}

				break;
			case Canvas.DOWN :
				if ((Object) currentScreen instanceof ContactListScreen || currentScreen instanceof GroupedMenu) {
					runAction(MOVE_NEXT);
				} else {
					currentScreen.moveDown();
				}

				break;
			case Canvas.LEFT : // previous tab
				if (Pica.tabsEnabled) {
					previousTab();
				}

				break;
			case Canvas.RIGHT : // next tab
				if (Pica.tabsEnabled) {
					nextTab();
				}

				break;
			case Canvas.FIRE :
				currentScreen.activateSelected();
		}

		// Key codes are the character values of the keypad keys: 48 to 57 for '0' to '9', 35 for
		// '#' and 42 for '*'.
		switch (keyCode) {
			case Canvas.KEY_NUM0 : // cycle the refresh mode
				cycleMode();
				break;
			case Canvas.KEY_NUM1 :
				if ((Object) currentScreen instanceof ContactListScreen || currentScreen instanceof GroupedMenu) {
					runAction(MOVE_PAGE_UP);
				} else {
					currentScreen.pageUp();
				}

				break;
			case Canvas.KEY_POUND : // toggle the new-message sound
				toggleSound();
				break;
			case Canvas.KEY_STAR :
				Pica.display.setCurrent(new SettingsForm(this));
				break;
			case Canvas.KEY_NUM9 :
				// WebBrowser screens ignore '9' and '3'.
				if (!((Object) currentScreen instanceof WebBrowser)) {
					// The command set is captured before expandAll so that a change can be detected
					// afterwards.
					lastCommandSet = currentScreen.commandSet();
					currentScreen.expandAll();
					currentScreen.prepareLayout();
					currentScreen.restartMarquee();
					if (lastCommandSet != currentScreen.commandSet()) {
						currentScreen.switchCommands(this, lastCommandSet, currentScreen.commandSet());
					}
				}

				break;
			case Canvas.KEY_NUM3 :
				if (!((Object) currentScreen instanceof WebBrowser)) {
					lastCommandSet = currentScreen.commandSet();
					currentScreen.collapseAll();
					currentScreen.prepareLayout();
					currentScreen.restartMarquee();
					if (lastCommandSet != currentScreen.commandSet()) {
						currentScreen.switchCommands(this, lastCommandSet, currentScreen.commandSet());
					}
				}

				break;
			case Canvas.KEY_NUM7 :
				if ((Object) currentScreen instanceof ContactListScreen || currentScreen instanceof GroupedMenu) {
					runAction(MOVE_PAGE_DOWN);
				} else {
					currentScreen.pageDown();
				}

				break;
		}

		// Repaints after every key, whether it was handled or not.
		repaint();
	}

	private void previousTab() {
		// The index is recomputed from the screen's position. Index 3 is excluded from left and
		// right moves, and position 0 has no previous tab.
		tabIndex = screens.indexOf(currentScreen);

		if (tabIndex == 3) {
			return;
		}

		if (tabIndex > 0) {
			tabIndex--;
			showScreen(tabIndex);
		}
	}

	private void nextTab() {
		// If currentScreen is not in screens, indexOf gives -1 and this moves to tab 0.
		tabIndex = screens.indexOf(currentScreen);

		if (tabIndex == 3) {
			return;
		}

		if (tabIndex < (screens.size() - 1)) {
			tabIndex++;
			showScreen(tabIndex);
		}
	}

	// Delegate MIDP command events to the visible screen.
	public final void commandAction(Command c, Displayable d) {
		// Redirect command events to the ListBase
		if (currentScreen != null) {
			// Commands that arrive before any screen is shown are dropped, but the refresh reset
			// below still applies.
			currentScreen.onCommand(c);
		}

		// Reset the refresh interval unless a fixed one is chosen
		if (!Pica.manualRefresh) {
			Pica.interval = Pica.delays[0];
			Pica.refreshReset = true;
		}

		repaint();
	}

	// Draw the tab icons and bottom information bar across the screen width.
	private void drawChrome(Graphics g) {
		try {
			// The tile count is the ceiling of width over tile width: a 176-pixel screen with
			// 40-pixel tiles needs 4 full tiles plus one partial tile, so 5.
			int tileCount = Pica.screenWidth / Pica.titleImage.getWidth();
			if (tileCount * Pica.titleImage.getWidth() != Pica.screenWidth) {
				tileCount++;
			}

			int j = 0;

			for (; j < tileCount; j++) {
				g.drawImage(Pica.titleImage, j * Pica.titleImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
			}

			if (tabIndex == 0) {
				drawStatusIcon(g);
				g.setColor(0, 0, 0);
				// textY is (28 - fontHeight) >> 1, since shift binds looser than minus; a 14-pixel
				// font gives 7.
				g.drawString(Pica.headerNickname, IconDrawer.secondSlotX, textY, Graphics.TOP | Graphics.LEFT);
			
				if (Pica.tabsEnabled) {
					// tabImage holds 28-pixel cells, selected by source x 0, 28 and 56. Later
					// draws at the same position paint over earlier ones, so the order of these
					// calls decides what is visible.
					Pica.drawClippedImage(g, Pica.screenWidth - 2 * 28, 0, Pica.tabImage, 2 * 28, 0, 28, 28);
					Pica.drawClippedImage(g, Pica.screenWidth - 28, 0, Pica.tabImage, 2 * 28, 0, 28, 28);
					Pica.drawClippedImage(g, Pica.screenWidth - 2 * 28, 0, Pica.tabImage,      0, 0, 2 * 28, 28);
				}
			} else if (tabIndex == 1) {
				if (Pica.tabsEnabled) {
					Pica.drawClippedImage(g, 2	, 0, Pica.tabImage, 2 * 28, 0, 28, 28);
					// The status icon is drawn between tab cells, so the cell drawn next at 2 + 28
					// lies over it where they overlap.
					drawStatusIcon(g);
					Pica.drawClippedImage(g, 2 + 28	, 0, Pica.tabImage,      0, 0, 28, 28);
					Pica.drawClippedImage(g, Pica.screenWidth - 28, 0, Pica.tabImage, 2 * 28, 0, 28, 28);
					Pica.drawClippedImage(g, Pica.screenWidth - 28, 0, Pica.tabImage, 1 * 28, 0, 28, 28);
				} else {
					drawInfoBar(g);
				}
			} else if (tabIndex == 2) {
				Pica.drawClippedImage(g, 2		, 0, Pica.tabImage, 2 * 28, 0, 28, 28);
				Pica.drawClippedImage(g, 2 + 28, 0, Pica.tabImage, 2 * 28, 0, 28, 28);
				drawStatusIcon(g);
				Pica.drawClippedImage(g, 2 + 28, 0, Pica.tabImage,      0, 0, 28, 28);
				Pica.drawClippedImage(g, 2 + 2 * 28, 0, Pica.tabImage, 1 * 28, 0, 28, 28);
				int oldcolor = g.getColor();
				g.setColor(0);
				// x 91 is 5 pixels past the third cell, which ends at 2 + 3 * 28 = 86.
				g.drawString(Pica.contentBrowser.title, 91, textY, Graphics.TOP | Graphics.LEFT);
				g.setColor(oldcolor);
			} else if (tabIndex == 3) {
				drawInfoBar(g);
			}
		} catch (Exception e) {
			// Chrome failures are printed and swallowed, so paint still returns normally.
			e.printStackTrace();
		}

		return;
	}

	// Draw the current connection status icon.
	private static void drawStatusIcon(Graphics g) {
		// statusImage holds 24-pixel cells. States 4, 5 and 6 use the cell of the same number, 9
		// uses cell 7, and any other state draws no icon.
		if (Pica.presence == 4) {
			Pica.drawClippedImage(g, IconDrawer.gap, iconY, Pica.stateImage, 24 * 4, 0, 24, 24);
		} else if (Pica.presence == 5) {
			Pica.drawClippedImage(g, IconDrawer.gap, iconY, Pica.stateImage, 24 * 5, 0, 24, 24);
		} else if (Pica.presence == 6) {
			Pica.drawClippedImage(g, IconDrawer.gap, iconY, Pica.stateImage, 24 * 6, 0, 24, 24);
		} else if (Pica.presence == 9) {
			Pica.drawClippedImage(g, IconDrawer.gap, iconY, Pica.stateImage, 24 * 7, 0, 24, 24);
		}
		
		return;
	}

	// Draw the bottom information bar for selected chat information.
	private void drawInfoBar(Graphics g) {
		g.setColor(0, 0, 0);
		g.setFont(Pica.font);

		// chatWindow must not be null here. Mode 1 always shows cell 1; otherwise the status
		// value is the cell index.
		if (Pica.chatWindow.session.style == 1) {
			Pica.drawClippedImage(g, IconDrawer.gap, iconY, Pica.stateImage, 24 * 1, 0, 24, 24);
		} else {
			Pica.drawClippedImage(g, IconDrawer.gap, iconY, Pica.stateImage, 24 * Pica.chatWindow.session.iconIndex, 0, 24, 24);
		}

		// A null display name comes back from truncateText as "".
		g.drawString(truncateText(getDisplayName(Pica.chatWindow.session), ALIGN_LEFT), IconDrawer.secondSlotX, textY, Graphics.TOP | Graphics.LEFT);

		if (Pica.chatQueue.size() > 0) {
			Pica.chatWindow.updater.paint(g);
		}

		return;
	}

	// Truncate text to the available width for the selected alignment.
	public static String truncateText(String text, int direction) {
		// Null, empty or whitespace-only text gives "".
		if (text != null && text.trim().length() != 0) {
			int allowableWidth = 0;

			if (direction == ALIGN_LEFT) {
				// This is the width left after the start x, a 12-pixel right margin and room for
				// the ellipsis.
				allowableWidth = Pica.screenWidth - IconDrawer.secondSlotX - 12 - ellipsisWidth;
			} else if (direction == ALIGN_RIGHT) {
				allowableWidth = Pica.screenWidth - IconDrawer.thirdSlotX - 12 - ellipsisWidth;
			} else if (direction == ALIGN_TIME) {
				// Any other direction leaves the width at 0, so the result is the first character
				// plus "...".
				allowableWidth = Pica.screenWidth - ListBase.margin - Pica.font.stringWidth("(88:88):") - 12 - ellipsisWidth;
			}

			int measuredWidth = 0;
			char[] curArrayChar = text.toCharArray();
			boolean truncated = false;
			int lastIncludedCharIndex = 0;
			int i = 0;

			while (i < text.length() && !truncated) {
				// The loop stops at the first character whose running width reaches the limit;
				// that character is not kept.
				if ((measuredWidth += Pica.font.charWidth(curArrayChar[i])) >= allowableWidth) {
					truncated = true;
				} else {
					lastIncludedCharIndex = i++;
				}
			}

			// lastIncludedCharIndex starts at 0, so even when the first character overflows, it is
			// kept before the "...".
			return truncated ? (text.substring(0, lastIncludedCharIndex + 1) + "...") : text.substring(0, lastIncludedCharIndex + 1);
		} else {
			return "";
		}
	}

	// Choose the best display name for a ListEntry.
	private static String getDisplayName(ListEntry chat) {
		String displayName = null;

		if (chat == null) {
			return null;
		}

		// Both branches show detail, so every status shows the same name.
		if (chat.iconIndex == 7 || chat.iconIndex == 8) {
			displayName = chat.detail;
		} else {
			displayName = chat.detail;
		}

		return displayName;
	}

	// Clear the drawing area before painting a screen.
	private static void clearBackground(Graphics g) {
		g.setColor(255, 255, 255);
		// The clip is reset so the clear covers the whole screen, even after a screen narrowed it.
		g.setClip(0, 0, Pica.screenWidth, Pica.screenHeight);
		g.fillRect(0, 0, Pica.screenWidth, Pica.screenHeight);
		g.setColor(0, 0, 0);
		
		return;
	}

	// Cycle the automatic refresh mode shown to the user.
	private void cycleMode() {
		// Cycles 1, 2, 3, 4, then back to 1. A starting value of 0 also lands on 1.
		Pica.speedLevel++;

		if (Pica.speedLevel > 4) {
			Pica.speedLevel = 1;
		}

		String status = "";
		switch (Pica.speedLevel) {
			// Mode 4 returns to the automatic interval; modes 1 to 3 fix it at 10, 20 and 60.
			case 4:
				Pica.manualRefresh = false;
				Pica.refreshReset = true;
				Pica.interval = Pica.delays[0];
				status = Pica.messages[198];
				break;
			case 1:
				Pica.manualRefresh = true;
				Pica.interval = 10;
				status = Pica.messages[47];
				break;
			case 2:
				Pica.manualRefresh = true;
				Pica.interval = 20;
				status = Pica.messages[48];
				break;
			case 3:
				Pica.manualRefresh = true;
				Pica.interval = 60;
				status = Pica.messages[49];
		}

		if (Pica.speedLevel < 4) {
			Pica.showDialog(Pica.messages[35], Pica.messages[50] + " " + status + "\n" + Pica.messages[51] + " " + Pica.interval + " " + Pica.messages[52], this);
		} else {
			Pica.showDialog(Pica.messages[35], Pica.messages[199], this);
		}
	}

	// Toggle the new-message sound.
	private void toggleSound() {
		// The toggle is saved immediately, before the confirmation shows.
		Pica.loginScreen.messageSoundEnabled = !Pica.loginScreen.messageSoundEnabled;
		Pica.loginScreen.saveSettings();

		if (Pica.loginScreen.messageSoundEnabled) {
			// The confirmation alert is shown for 2000 ms.
			Pica.showInfoAlert(Pica.messages[53], 2000, this);
		} else {
			Pica.showInfoAlert(Pica.messages[54], 2000, this);
		}

		return;
	}

	// Repaint the Canvas if the supplied object is the active ListBase.
	public final void refreshIfCurrent(ListBase lb) {
		// Only the displayed screen triggers a repaint; updates to background tabs wait for the
		// next paint.
		if (lb == currentScreen) {
			repaint();
		}
	}

	// Run a navigation action on the current screen and update its commands if the slots changed.
	private void runAction(int action) {
		// The command set is captured before the move. switchCommands runs only if the move,
		// prepareLayout or restartMarquee changed it.
		lastCommandSet = currentScreen.commandSet();
		if (action == MOVE_PREVIOUS) {
			currentScreen.moveUp();
		} else if (action == MOVE_NEXT) {
			currentScreen.moveDown();
		} else if (action == MOVE_PAGE_UP) {
			currentScreen.pageUp();
		} else if (action == MOVE_PAGE_DOWN) {
			currentScreen.pageDown();
		}
		currentScreen.prepareLayout();
		currentScreen.restartMarquee();
		if (lastCommandSet != currentScreen.commandSet()) {
			currentScreen.switchCommands(this, lastCommandSet, currentScreen.commandSet());
		}
	}

	// Variables that saves the index of which Tab is shown
	private int tabIndex = 0;

	// Store the ListBase that is currently displayed
	public static ListBase currentScreen;

	// Store a list of ListBases in this Canvas
	public Vector screens;

	// Command set of the current screen before a key action
	public int lastCommandSet;

	// Width of "..." string in pixels
	public static int ellipsisWidth = Pica.font.stringWidth("...");

	// Variables used to reference actions called by keypresses
	private static int MOVE_PREVIOUS = 0;
	/**
	 * runAction compares against these distinct values; no other value does anything there.
	 */
	private static int MOVE_NEXT = 1;
	private static int MOVE_PAGE_UP = 2;
	private static int MOVE_PAGE_DOWN = 3;
	private static int iconY = 2;
	
	// Text string alignments
	public static byte ALIGN_LEFT = 0;
	public static byte ALIGN_RIGHT = 1;
	public static byte ALIGN_TIME = 2;

	public boolean headerFocused = false;

	// Vertical offset that centres text in the 28-pixel bar
	private static int textY = 28 - Pica.fontHeight >> 1;

	/**
	 * These static fields read Pica.font, Pica.fontHeight, ListBase.headerHeight and
	 * Pica.rowHeight once, when the class is first loaded. Those must be set before that, and
	 * later changes are not reflected.
	 */
	public static int baseOffset = ListBase.headerHeight + Pica.rowHeight;
}
