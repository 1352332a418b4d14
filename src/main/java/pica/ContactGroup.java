/*
 * A collapsible group row that owns a SortedItemList of its members and paints itself in one of
 * two forms. For types 18, 9, 16 and 17 paint draws only the group's icon, centred across the
 * screen. For any other type it draws an expanded or collapsed state tile from Pica.stateImage,
 * followed by the key and the member count. equals matches a bare String against the key, or
 * another group by both key and type.
 */
package pica;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContactGroup extends IconDrawer {
    public Image icon = null;
    public String address;
    public String description;
    public String adId;
    public String sale;
    /**
     * Picks which state tile paint draws; nothing in this class changes it.
     */
    boolean expanded = false;
    /**
     * These are read from Pica.messages when the class loads, so the texts must be filled first.
     */
    public static final String CHATTING_NAME = Pica.messages[15];
    public static final String ONLINE_NAME = Pica.messages[16];
    public static final String OFFLINE_NAME = Pica.messages[17];
    public static final String BLOCKED_NAME = Pica.messages[18];
    public SortedItemList items = null;
    /**
     * Starts empty, so groups built with the seven-argument constructor compare equal only to an
     * empty String or to another keyless group of the same type.
     */
    public String key = "";
    public byte type;

    public ContactGroup(Image image, byte type, String heading, String address, String description, String linkValue,
                        String adId, String sale) throws Exception {
        this.icon = image;
        this.type = type;
        this.address = address;
        this.description = description;
        this.adId = adId;
        this.sale = sale;
        this.items = new SortedItemList();
    }

    public ContactGroup(String key, byte type) throws Exception {
        this.key = key;
        this.type = type;
        this.items = new SortedItemList();
    }

    public final void paint(Graphics g, int y) {
        /* 这几种类型只居中绘制图标 */
        if (this.type == 18 || this.type == 9 || this.type == 16 || this.type == 17) {
            // On a 240-pixel screen with gap 5, a 60-pixel-wide icon starts at x = 87.
            Pica.drawClippedImage(g, (Pica.screenWidth - IconDrawer.gap - this.icon.getWidth()) / 2, y - 12, this.icon, 0, 0, this.icon.getWidth(),
                    this.icon.getHeight());
        } else {
            // For example, key "Friends" with three members gives "Friends(3)".
            String itemText = new StringBuffer().append(this.key).append("(").append(this.items.size()).append(")").toString();
            // Expanded and collapsed states use the 24x24 atlas tiles at x 48 and x 72.
            if (this.expanded) {
                Pica.drawClippedImage(g, IconDrawer.gap, y - 12, Pica.stateImage, 48, 0, 24, 24);
            } else {
                Pica.drawClippedImage(g, IconDrawer.gap, y - 12, Pica.stateImage, 72, 0, 24, 24);
            }
            // Subtracting half the font height centres the text on y, level with the 24-pixel tile
            // that spans y - 12 to y + 12.
            g.drawString(itemText, IconDrawer.secondSlotX, y - Pica.fontHeight / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj instanceof String) {
            return this.key.equals((String) obj);
        } else if (obj instanceof ContactGroup) {
            if (this.key.equals(((ContactGroup) obj).key) && this.type == ((ContactGroup) obj).type) {
                return true;
            }
            return false;
        }
        return false;
    }

}
