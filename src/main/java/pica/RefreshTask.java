package pica;

import java.util.TimerTask;

/**
 * Scrolls long text left by 2 pixels per run: in list screens always, and in item menus only when
 * built with a title width.
 */
public final class RefreshTask extends TimerTask {

    int mode = 0,titleWidth;

    public RefreshTask() {
    }

    public RefreshTask(int titleWidth){
    	this.titleWidth=titleWidth;
        mode = 1;
    }
    public final void run() {
        if ((Object) MainCanvas.currentScreen instanceof ContactListScreen) {
            try {
                Pica.blinkItem.textX -= 2;
                int maxWidth = 0;
                // Keeps 1 pixel of margin when all rows fit and the list is at the top, and 12
                // pixels otherwise.
                if (MainCanvas.currentScreen.itemCount <= ListBase.visibleRows
                        && MainCanvas.currentScreen.topIndex <= 0) {
                    maxWidth = Pica.screenWidth - IconDrawer.thirdSlotX - 1;
                } else {
                    maxWidth = Pica.screenWidth - IconDrawer.thirdSlotX - 12;
                }
                // Once the end of the text is in view, this resets and pauses for 2 s. For
                // example, with thirdSlotX 20, text width 200 and 144 pixels of room, it resets once
                // iconX drops below -36. The sleep also delays the timer's later runs.
                if (Pica.blinkItem instanceof ListEntry
                        && Pica.blinkItem.textX < IconDrawer.thirdSlotX
                        - (Pica.font
                                .stringWidth(((ListEntry) Pica.blinkItem).displayText)
                                - maxWidth)) {
                    Pica.blinkItem.textX = IconDrawer.thirdSlotX;
                    Thread.sleep(2000);
                }
                Pica.tabCanvas.repaint();
            } catch (Exception ex) {
            }
        } else if (mode == 1
                && (MainCanvas.currentScreen instanceof ItemMenu)) {
            try {
            	Pica.chatScrollX-=2;
            	int available = Pica.screenWidth - 2 * ListBase.margin;
            	int scrolled = ListBase.margin - Pica.chatScrollX;
            	if(scrolled > titleWidth - available){
            		Pica.chatScrollX = ListBase.margin;
            		Thread.sleep(2000);
            	} 
            	Pica.tabCanvas.repaint();
            } catch (Exception ex) {
            
            }
        }
    }
}
