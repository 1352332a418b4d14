/*
 * A service entry, identified by key, that draws a 24-pixel channel icon and a text label. The
 * constructor copies the action rows and fills a missing title from the key. drawEntry uses the
 * first action's second field to pick the icon column, and shows displayName, or title at textX
 * when this entry is Pica.scrollingEntry. equals compares by key.
 */
package pica;

import javax.microedition.lcdui.Graphics;

public final class ServiceItem extends IconDrawer {

    public String[][] actions;
    public String key = null;
    public String title = null;
    public int slot = 0;
    public String displayName = "";
    public String target = "";
    public String extra = "";
    
    public ServiceItem(String key, String title, int slot, String actions[][], GroupItem group, String target, String extra)
    {
	this.key = key;
	this.title = title;
	this.slot = slot;
	if(actions != null)
	{
	    // Rows past the caller's count stay null. At most 20 rows fit, and each given row must
	    // hold at least five strings.
	    this.actions = new String[20][5];
	    for(int index = 0; index < actions.length; index++)
	    {
		for(int index2 = 0; index2 < 5; index2++)
		    this.actions[index][index2] = actions[index][index2];

	    }

	}
	if(this.title == null || this.title.length() == 0)
	{
	    // Example: key alice@host gives the title alice; with no '@', or one at index 0, the title
	    // is the whole key.
	    if(key.indexOf('@') > 0)
		this.title = key.substring(0, key.indexOf('@'));
	    else
		this.title = key;
	}
	this.key.toLowerCase();
	this.target = target;
	this.extra = extra;
    }

    public final void drawEntry(Graphics graphics, int y)
    {
	// The sheet has five 24-pixel cells per row. For slot 7 it shifts left 48 and up 24, so the
	// clip at iconSlotX shows column 2, row 1.
	int xPosition = IconDrawer.iconSlotX - slot % 5 * 24;
	int yPosition = (y - 12) - slot / 5 * 24;
	graphics.setClip(IconDrawer.iconSlotX, y - 12, 24, 24);
	if(actions == null)
	    graphics.drawImage(Pica.channelIcon, xPosition, yPosition, Graphics.TOP | Graphics.LEFT);
	else
	if(actions[0][1].equals("sms"))
	    graphics.drawImage(Pica.channelIcon, xPosition, yPosition, Graphics.TOP | Graphics.LEFT);
	else
	if(actions[0][1].equals("wap"))
	    graphics.drawImage(Pica.channelIcon, xPosition - 48, yPosition, Graphics.TOP | Graphics.LEFT);
	else
	if(actions[0][1].equals("zwp"))
	    graphics.drawImage(Pica.channelIcon, xPosition - 48, yPosition, Graphics.TOP | Graphics.LEFT);
	else
	if(actions[0][1].equals("ivr"))
	    graphics.drawImage(Pica.channelIcon, xPosition - 24, yPosition, Graphics.TOP | Graphics.LEFT);
	int width = 0;
	// A list that fits one page from the top lets text run to 1 pixel from the edge; otherwise 12
	// pixels are held back on the right.
	if(TabCanvas.current.itemCount <= ScrollList.rowsPerPage && TabCanvas.current.topIndex <= 0)
	    width = Pica.screenWidth - 1 - IconDrawer.thirdSlotX;
	else
	    width = Pica.screenWidth - 12 - IconDrawer.thirdSlotX;
	graphics.setClip(IconDrawer.thirdSlotX, y - Pica.fontHeight / 2, width - 1, IconDrawer.textClipHeight);
	if(this != Pica.scrollingEntry)
	    graphics.drawString(displayName, IconDrawer.thirdSlotX, y - Pica.fontHeight / 2, Graphics.TOP | Graphics.LEFT);
	else
	    graphics.drawString(title, textX, y - Pica.fontHeight / 2, Graphics.TOP | Graphics.LEFT);
	graphics.setClip(0, 0, Pica.screenWidth, Pica.screenHeight);
    }

    public final boolean equals(Object obj)
    {
	if(obj == null)
	    return false;
	if(obj instanceof String)
	    return key.equals(obj);
	if(obj instanceof ServiceItem)
	    return key.equals(((ServiceItem)obj).key);
	else
	    return false;
    }

}
