/*
 * Base list item holding position, size and selection state, with empty activate and paint hooks
 * to override.
 */
package pica;

import javax.microedition.lcdui.Graphics;

public class Widget extends IconDrawer {
	int fontHeight;
	public int baseX;
	public byte kind;
	public int lineStep, width;
	public boolean visible;
	public int lineCount;
	public boolean selected; 
	int rowHeight;
	public int topY; 
	public Widget() {
		baseX = ListView.margin;
		topY = -1;
		visible = true;
		lineCount = 0;
		selected = false;
		fontHeight = Pica.font.getHeight();
		// Rows are at least 22 high: font height 16 gives 22, while 25 gives 26.
		rowHeight  = ((22 > fontHeight)? 
						  22 : (fontHeight + 1));
	}

	public void activate() {
	}

	public void paint(Graphics g, int offset) {
	}

}
