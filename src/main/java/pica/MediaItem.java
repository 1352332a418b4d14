/*
 * Holds one entry of a list, with an icon, a kind code, several text fields and a child
 * SortedItemList, and draws it as one row. The row shows either the entry's own icon centred, or
 * an expand/collapse marker followed by the name and child count. Equality against a String
 * compares only the name. Against another MediaItem it compares name and kind, so a lookup can
 * pass just a name.
 */
package pica;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MediaItem extends IconDrawer {

    public Image image = null;
    public String name = "", description, address, adId, sale;
    public byte kind;
    /**
     * Chooses which marker tile drawItem takes from Pica.stateImage.
     */
    boolean expanded = false;

    public static final String CHATTING_NAME = Pica.messages[15];
    public static final String ONLINE_NAME = Pica.messages[16];
    public static final String OFFLINE_NAME = Pica.messages[17];
    public static final String BLOCKED_NAME = Pica.messages[18];
    public SortedItemList items = null;

    public MediaItem(Image icon,
            byte kind,
            String title,
            String address,
            String description,
            String linkValue,
            String adId,
            String sale) throws Exception {

        this.image = icon;
        this.kind = kind;
        this.name = title;
        this.address = address;
        this.description = description;
        this.adId = adId;
        this.sale = sale;
        this.items = new SortedItemList();
    }

    public MediaItem(String name, byte kind) throws Exception {

        this.name = name;
        this.kind = kind;
        items = new SortedItemList();
    }

    /**
     * Kinds 18, 9, 16 and 17 draw the image, which only the first constructor sets. Any other kind
     * is drawn as a group header.
     */
    public final void drawItem(Graphics g, int centerY) {
        int x, y;
        if ((kind == 18) || (kind == 9) || (kind == 16) || (kind == 17)) {
            x = (Pica.screenWidth - IconDrawer.gap - image.getWidth()) / 2;
            y = centerY - 8;
            Pica.drawClippedImage(g, x, y, image,
                    0, 0, image.getWidth(), image.getHeight());
        } else {

            // Shows the number of children after the name, e.g. name "Group" with 3 items gives
            // "Group(3)".
            String s = name + "(" + this.items.size() + ")";
            // Both markers are 16x16 tiles from the same strip: source x 32 when expanded, 48 when
            // collapsed.
            if (expanded) {
                Pica.drawClippedImage(g, IconDrawer.gap, centerY - 8, Pica.stateImage,
                        32, 0, 16, 16);
            } else {
                Pica.drawClippedImage(g, IconDrawer.gap, centerY - 8, Pica.stateImage,
                        48, 0, 16, 16);
            }

            g.drawString(s,
                    IconDrawer.secondSlotX,
                    centerY - (Pica.fontHeight / 2),
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    public final boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof String) {
            return this.name.equals(o);
        } else if (o instanceof MediaItem) {
            return ((this.name.equals(((MediaItem) o).name))
                    && (this.kind == ((MediaItem) o).kind));
        }
        return false;
    }
}
