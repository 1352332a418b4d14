package pica;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GroupItem extends IconDrawer
{
	public Image icon = null;
	public String title;
	public String subtitle;
	public String detail;
	public String info;
	boolean expanded = false;
	/**
	 * Read from Pica.texts when the class loads, so the texts must be loaded before first use.
	 */
	public static final String labelPrimary = Pica.texts[15];
	public static final String labelSecondary = Pica.texts[16];
	public static final String labelTertiary = Pica.texts[17];
	public static final String labelQuaternary = Pica.texts[18];
	public ItemList items = null;	      
	public String groupName = "";
	public byte kind;
	public GroupItem(Image img, byte by, String catalog, String s1,
			String s2, String phone, String s4, String s5)
			throws Exception 
	{
		icon = img;
		kind = by;
		title = s1;
		subtitle = s2;
		detail = s4;
		info = s5;
		items = new ItemList();
	}
	
	public GroupItem(String s, byte byte0) throws Exception 
	{
		groupName = s;
		kind = byte0;
		items = new ItemList();
	}

	public final void drawEntry(Graphics graphics, int li) 
	{
		// These kinds draw only the centred icon; they need a non-null icon, which the name-only
		// constructor does not set.
		if (kind == 18 || kind == 9 || kind == 16 || kind == 17) //special drawing
			Pica.drawRegion(graphics, (Pica.screenWidth - IconDrawer.gap - icon
					.getWidth()) / 2, li - 12, icon, 0, 0, icon.getWidth(),
					icon.getHeight());
		else 
		{
			ScrollList itemlist = items;
			// Label is the name plus child count, e.g. "Friends(3)".
			String s = groupName + "(" + itemlist.getItemCount() + ")";
			// Expanded and collapsed use the sheet cells at x 48 and 72.
			if (expanded)
				Pica.drawRegion(graphics, IconDrawer.gap, li - 12, Pica.groupIcons, 48, 0,24, 24);
			else
				Pica.drawRegion(graphics, IconDrawer.gap, li - 12, Pica.groupIcons, 72, 0,24, 24);
			graphics.drawString(s, IconDrawer.secondSlotX, li - Pica.fontHeight / 2,
					Graphics.TOP | Graphics.LEFT);
		}
	}
	
	
	public final boolean equals(Object obj)
	{
		if(obj == null)
			return false;
		// A String matches the name alone; another GroupItem must also match kind.
		if(obj instanceof String)
			return groupName.equals((String)obj);
		
		if(obj instanceof GroupItem)
			return groupName.equals(((GroupItem)obj).groupName)&&kind==((GroupItem)obj).kind;
		
		return false;

	}
}
