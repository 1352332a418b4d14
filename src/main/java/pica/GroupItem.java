/*
 * A row in a grouped list, either a heading that owns a SortedItemList of members or, for certain
 * kinds, an entry drawn as its icon alone. drawEntry picks between the centred icon and a heading
 * with an expand arrow and member count. equals lets lookups match a group by a name string or by
 * name plus kind.
 */
package pica;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GroupItem extends IconDrawer
{
	public Image icon = null;
	public String address;
	public String description;
	public String adId;
	public String sale;
	boolean expanded = false;
	/**
	 * Read from Pica.messages when the class loads, so the texts must be loaded before first use.
	 */
	public static final String CHATTING_NAME = Pica.messages[15];
	public static final String ONLINE_NAME = Pica.messages[16];
	public static final String OFFLINE_NAME = Pica.messages[17];
	public static final String BLOCKED_NAME = Pica.messages[18];
	public SortedItemList items = null;	      
	public String groupName = "";
	public byte kind;
	public GroupItem(Image image, byte type, String heading, String address,
			String description, String linkValue, String adId, String sale)
			throws Exception 
	{
		icon = image;
		kind = type;
		address = address;
		description = description;
		adId = adId;
		sale = sale;
		items = new SortedItemList();
	}
	
	public GroupItem(String name, byte type) throws Exception 
	{
		groupName = name;
		kind = type;
		items = new SortedItemList();
	}

	public final void drawEntry(Graphics graphics, int y) 
	{
		// These four kinds draw only the icon, centred in the width left after gap. They need a
		// non-null icon, which only the first constructor sets.
		if (kind == 18 || kind == 9 || kind == 16 || kind == 17) //special drawing
			Pica.drawClippedImage(graphics, (Pica.screenWidth - IconDrawer.gap - icon
					.getWidth()) / 2, y - 12, icon, 0, 0, icon.getWidth(),
					icon.getHeight());
		else 
		{
			// Example: a group named Friends with 3 members shows Friends(3).
			String label = groupName + "(" + items.size() + ")";
			// Expanded groups show the 24x24 cell at x 48 of stateImage, and collapsed ones the
			// cell at x 72.
			if (expanded)
				Pica.drawClippedImage(graphics, IconDrawer.gap, y - 12, Pica.stateImage, 48, 0,24, 24);
			else
				Pica.drawClippedImage(graphics, IconDrawer.gap, y - 12, Pica.stateImage, 72, 0,24, 24);
			graphics.drawString(label, IconDrawer.secondSlotX, y - Pica.fontHeight / 2,
					Graphics.TOP | Graphics.LEFT);
		}
	}
	
	
	public final boolean equals(Object obj)
	{
		if(obj == null)
			return false;
		// A String matches on groupName alone, so a name lookup finds a group of any kind. Another
		// GroupItem must also have the same kind.
		if(obj instanceof String)
			return groupName.equals(obj);
		
		if(obj instanceof GroupItem)
			return groupName.equals(((GroupItem)obj).groupName)&&kind==((GroupItem)obj).kind;
		
		return false;

	}
}
