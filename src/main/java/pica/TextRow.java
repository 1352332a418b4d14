/*
 * A one-line list row whose paint and activate act only when kind is 2: it draws text in blue, or
 * white on a blue bar when selected, and opens url, alerting with the address on failure. The
 * constructor sets kind 3, which ListPage treats as unselectable.
 */
package pica;

import javax.microedition.lcdui.Graphics;

public final class TextRow extends Widget {

    public int maxY = Pica.screenHeight - 56;
    String text;
    String url;
    public TextRow()
    {
	kind = 3;
	lineStep = rowHeight - 4;
	lineCount = 1;
    }

    public final void paint(Graphics graphics, int offset)
    {
	if(kind == 2)
	{
	    graphics.setColor(0, 0, 205);
	    graphics.setFont(Pica.font);
	    // Bar and text are drawn only while the row's top lies between 0 and maxY in the scrolled
	    // view.
	    if(selected && topY - offset <= maxY && topY - offset >= 0)
	    {
		graphics.fillRect(baseX, topY + ListPage.viewTop - offset, width, lineStep);
		graphics.setColor(255, 255, 255);
	    }
	    if(topY - offset <= maxY && topY - offset >= 0)
		graphics.drawString(text, baseX, topY + ListPage.viewTop - offset, Graphics.TOP | Graphics.LEFT);
	}
    }

    public final void activate()
    {
	if(kind == 2)
	    try
	    {
		// On failure, shows an alert naming the address.
		Pica.getInstance().openPlatformUrl(url);
	    }
	    catch(Exception exception)
	    {
		Pica.showDialog(Pica.messages[35], (new StringBuffer()).append(Pica.messages[214]).append(url).toString(), Pica.display.getCurrent());
	    }
    }

}
