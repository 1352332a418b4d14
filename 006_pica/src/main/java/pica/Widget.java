package pica;

import javax.microedition.lcdui.Graphics;

public class Widget extends IconDrawer {
	int screenHeight;
	public int baseX;
	public byte kind;
	public int cursorX, cursorY;
	public boolean visible;
	public int frame;
	public boolean pressed; 
	int rowHeight;
	public int selection; 
	public Widget() {
		baseX = ListView.margin;
		selection = -1;
		visible = true;
		frame = 0;
		pressed = false;
		screenHeight = Pica.font.getHeight();
		// Rows are at least 22 pixels, else font height plus 1: a 16-pixel font gives 22, a
		// 24-pixel font 25.
		rowHeight  = ((22 > screenHeight)? 
						  22 : (screenHeight + 1));
	}

	public void reset() {
	}

	public void paint(Graphics g, int baseY) {
	}

}
