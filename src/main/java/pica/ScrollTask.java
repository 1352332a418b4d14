package pica;

import java.util.TimerTask;

public final class ScrollTask extends TimerTask {
	int phase = 0;
	int titleWidth;
	
	public ScrollTask() {
		super();
	}
	
	/**
	 * Only tasks made with a title width get phase 1, so only they scroll the chat title.
	 */
	public ScrollTask(int titleWidth) {
		this();
		this.titleWidth = titleWidth;
		phase = 1;
	}
	
	public final void run() {
		if (TabCanvas.current instanceof ContactListScreen) {
			try {
				// Scroll the name to the left
				Pica.blinkItem.textX = Pica.blinkItem.textX - 2;
				
				int maxWidth = Pica.screenWidth - IconDrawer.thirdSlotX - 1;
				if (TabCanvas.current.itemCount > ListView.visibleRows || 
				TabCanvas.current.topIndex > 0) {
					// Leave room for the scrollbar
					maxWidth = maxWidth - 11;
				}
				if (Pica.blinkItem instanceof ListEntry) {
					String curName = ((ListEntry)Pica.blinkItem).displayText;
					int nameWidth = Pica.font.stringWidth(curName);
					int overflow = nameWidth - maxWidth;
					// Once the name has scrolled past its overflow, restart from thirdSlotX and pause.
					// With screenWidth 240, thirdSlotX 58 and a scrollbar, maxWidth is 170; a 250 px
					// name overflows by 80, so the reset comes once textX drops below -22.
					if ((IconDrawer.thirdSlotX - Pica.blinkItem.textX) > overflow) {
						// Restart the scrolling after a pause
						Pica.blinkItem.textX = IconDrawer.thirdSlotX;
						// The sleep blocks the timer thread, so later runs are delayed too.
						Thread.sleep(2000);
					}
				}

				// Repaint screen
				Pica.tabCanvas.repaint();
			}
			catch (Exception ex) {
				// Return silently
			}
		}
		else if (TabCanvas.current instanceof TrackListScreen) {
			try {
				// Scroll the selected entry's title to the left, as the contact names do
				Pica.scrollingEntry.textX = Pica.scrollingEntry.textX - 2;
				
				int maxWidth = Pica.screenWidth - IconDrawer.thirdSlotX - 12;
				int overflow = Pica.font.stringWidth(((ServiceEntry)Pica.scrollingEntry).title) - maxWidth;
				if ((IconDrawer.thirdSlotX - Pica.scrollingEntry.textX) > overflow) {
					// Restart the scrolling after a pause
					Pica.scrollingEntry.textX = IconDrawer.thirdSlotX;
					Thread.sleep(2000);
				}
				
				// Repaint screen
				Pica.tabCanvas.repaint();
			}
			catch (Exception ex) {
				// Return silently
			}
		}
		else if (phase == 1 && TabCanvas.current instanceof ListPage) {
			try {
				// Scroll the title to the left
				Pica.chatScrollX = Pica.chatScrollX - 2;
				
				int available = Pica.screenWidth - 2 * ListView.margin;
				
				if (ListView.margin - Pica.chatScrollX > titleWidth - available) {
					Pica.chatScrollX = ListView.margin;
					Thread.sleep(2000);
				}
				
				// Repaint screen
				Pica.tabCanvas.repaint();
			}
			catch (Exception ex) {
				// Return silently
			}
		}
	}
}
