/*
 * Draws a contact's 24x24 state icon at a fixed x slot and holds the static slot positions that
 * row layout shares.
 */
package pica;

import javax.microedition.lcdui.Graphics;

public class IconDrawer {

	/**
	 * Copied once at class initialization, so later changes to Pica.rowHeight do not reach it.
	 */
	public static int textClipHeight = Pica.rowHeight;
	/**
	 * gap must stay declared above the fields that read it, giving secondSlotX 34,
	 * iconSlotX 29, thirdSlotX 58.
	 */
	public static int gap = 5;
	public static int secondSlotX = 24 + gap + 5;
	public static int iconSlotX = 24 + gap;
	public static int thirdSlotX = iconSlotX + 24 + 5;
	public int textX;

	public IconDrawer() {
		// Each instance starts its text right of the third slot, at 58.
		textX = thirdSlotX;
	}

	// Icons are 24x24 cells in a horizontal strip, picked by their x offset.
	public static void drawIcon(int baseY, byte kind, Graphics g, ListEntry contact) {
      	// baseY - 12 centres the 24-high icon vertically on baseY.
      	int x = iconSlotX;
      	// Chat state outranks kind: a chatting contact gets offset 24 if unread, else 0, whatever
      	// its kind.
      	if ((contact.chatting) && (contact.unread))
      	    Pica.drawClippedImage(g, x, baseY - 12, Pica.stateImage, 
				  24, 0, 24, 24);
      	else if ((contact.chatting) && (!contact.unread))
      	    Pica.drawClippedImage(g, x, baseY - 12, Pica.stateImage, 
				  0, 0, 24, 24);
      	else 
      	    switch (kind) { 
      		// Kind k maps to offset k*24, so 6 gives 144; a kind outside 4 to 8 draws nothing.
      		case 4: 
      			Pica.drawClippedImage(g, x, baseY - 12, Pica.stateImage, 
				  96, 0, 24, 24);
      			break; 
      			
      		case 5: 
      			Pica.drawClippedImage(g, x, baseY - 12, Pica.stateImage, 
				  120, 0, 24, 24);
      			break; 
      		
      		case 6: 
      			Pica.drawClippedImage(g, x, baseY - 12, Pica.stateImage, 
				  144, 0, 24, 24);
      			break; 
      		
      		case 7: 
      			Pica.drawClippedImage(g, x, baseY - 12, Pica.stateImage, 
				  168, 0, 24, 24);
      			break; 
      		
      		case 8: 
      			Pica.drawClippedImage(g, x, baseY - 12, Pica.stateImage, 
				  192, 0, 24, 24);
      			break; 
      	    }
    }
}
