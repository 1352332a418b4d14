package pica;

import java.util.TimerTask;

/**
 * Scrolls long text left by 2 pixels per run: in list screens always, and in item menus only when
 * built with an offset.
 */
public final class RefreshTask extends TimerTask {

    int mode = 0,offset;

    public RefreshTask() {
    }

    public RefreshTask(int offset){
    	this.offset=offset;
        mode = 1;
    }
    public final void run() {
        if (MainCanvas.currentScreen instanceof ListScreen) {
            try {
                Pica.focusedItem.scrollX -= 2;
                int i_ = 0;
                // Keeps 1 pixel of margin when all rows fit and the list is at the top, and 12
                // pixels otherwise.
                if (MainCanvas.currentScreen.itemCount <= ListBase.visibleRows
                        && MainCanvas.currentScreen.scrollTop <= 0) {
                    i_ = Pica.screenWidth - Layout.textX - 1;
                } else {
                    i_ = Pica.screenWidth - Layout.textX - 12;
                }
                // Once the end of the text is in view, this resets and pauses for 2 s. For
                // example, with textX 20, text width 200 and 144 pixels of room, it resets once
                // scrollX drops below -36. The sleep also delays the timer's later runs.
                if (Pica.focusedItem instanceof ChatView
                        && Pica.focusedItem.scrollX < Layout.textX
                        - (Pica.font
                                .stringWidth(((ChatView) Pica.focusedItem).text)
                                - i_)) {
                    Pica.focusedItem.scrollX = Layout.textX;
                    Thread.sleep(2000);
                }
                Pica.canvas.repaint();
            } catch (Exception ex) {
            }
        } else if (mode == 1
                && (MainCanvas.currentScreen instanceof ItemMenu)) {
            try {
            	Pica.menuScrollX-=2;
            	int width = Pica.screenWidth - Layout.menuMargin;
            	int i = ListBase.paddingX - Pica.menuScrollX;
            	if(i > offset - width){
            		Pica.menuScrollX = Layout.menuTextX;
            		Thread.sleep(2000);
            	} 
            	Pica.canvas.repaint();
            } catch (Exception ex) {
            
            }
        }
    }
}
