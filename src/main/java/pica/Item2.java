package pica;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the channel-page elements (LinkItem, ImageLink, FormItem) held by WebBrowser.
 * Type codes share one space: 1 text, 2 link, 3 image, 4 rule, 5 spacer, 6 text field,
 * 7 choice, 8 checkbox, 16 submit button, 18 web link, 19 dial link, 20 auto SMS link,
 * 21 compose SMS link, 22-25 the same four actions on an image.
 * x is the left edge and y the bottom edge of the item (of its first row when it wraps),
 * in page coordinates; WebBrowser.refresh() sets both.
 */
public abstract class Item2 {
    /** Type code, see above. */
    public byte type;
    public int x;
    public int y;
    public int width;
    /** Row height; for wrapped text the height of one line. */
    public int height;
    public boolean selected = false;
    /** false: the item does not flow with its neighbours but takes whole rows of its own. */
    public boolean singleLine = true;
    /** Number of lines of a wrapped text. */
    public int lineCount = 1;
    /** 2: the field sits on the row below its label. */
    public int align = 0;

    /** Paints the item, shifted by the page scroll. */
    public abstract void paint(Graphics g, int scrollX, int scrollY);

    /** FIRE on the selected item. */
    public abstract void activate();
}
