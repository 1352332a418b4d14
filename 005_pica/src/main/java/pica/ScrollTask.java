package pica;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public final class ScrollTask extends TimerTask {
	int phase = 0;
	int x;
	
	public ScrollTask() {
		super();
	}
	
	/**
	 * Only tasks made with a title width get phase 1, so only they scroll the chat title.
	 */
	public ScrollTask(int x) {
		this();
		this.x = x;
		phase = 1;
	}
	
	public final void run() {
		if (TabCanvas.current instanceof Navigator) {
			try {
				// Scroll the name to the left
				Pica.selectedNode.scrollX = Pica.selectedNode.scrollX - 2;
				
				int maxWidth;
				maxWidth = Pica.screenWidth - Node.nameX - 1;
				if (TabCanvas.current.itemCount > ListView.visibleRows || 
				TabCanvas.current.scrollOffset > 0) {
					// Leave room for the scrollbar
					maxWidth = maxWidth - 11;
				}
				if (Pica.selectedNode instanceof Contact) {
					String curName = ((Contact)Pica.selectedNode).label;
					int nameWidth = Pica.font.stringWidth(curName);
					int necessWidth = nameWidth - maxWidth;
					// Once the name has scrolled past its overflow, restart from nameX and pause.
					// With screenWidth 240, nameX 30 and a scrollbar, maxWidth is 198; a 250 px
					// name overflows by 52, so the reset comes once scrollX drops below -22.
					if ((Node.nameX - Pica.selectedNode.scrollX) > necessWidth) {
						// Restart the scrolling after a pause
						Pica.selectedNode.scrollX = Node.nameX;
						// The sleep blocks the timer thread, so later runs are delayed too.
						Thread.sleep(2000);
					}
				}

				// Repaint screen
				((Canvas)Pica.tabCanvas).repaint();
			}
			catch (Exception ex) {
				// Return silently
			}
		}
		else if (phase == 1 && TabCanvas.current instanceof ChatView) {
			try {
				// Scroll the title to the left
				Pica.chatScrollX = Pica.chatScrollX - 2;
				
				int available = Pica.screenWidth - Node.chatTextX;
				
				if (ListView.margin - Pica.chatScrollX > x - available) {
					Pica.chatScrollX = Node.textX;
					Thread.sleep(2000);
				}
				
				// Repaint screen
				((Canvas)Pica.tabCanvas).repaint();
			}
			catch (Exception ex) {
				// Return silently
			}
		}
	}
}
