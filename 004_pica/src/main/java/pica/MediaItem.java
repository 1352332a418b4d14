package pica;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MediaItem extends IconDrawer {

    public Image image = null;
    public String name = "", album, artist, year, description;
    public byte kind;
    boolean checked = false;

    public static final String TYPE_FOLDER = Pica.messages[15];
    public static final String TYPE_FILE = Pica.messages[16];
    public static final String TYPE_LINK = Pica.messages[17];
    public static final String TYPE_ROOT = Pica.messages[18];
    public SortedItemList props = null;

    public MediaItem(Image icon,
            byte kind,
            String title,
            String artist,
            String album,
            String genre,
            String year,
            String description) throws Exception {

        this.image = icon;
        this.kind = kind;
        this.name = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.description = description;
        this.props = new SortedItemList();
    }

    public MediaItem(String name, byte kind) throws Exception {

        this.name = name;
        this.kind = kind;
        props = new SortedItemList();
    }

    public final void drawItem(Graphics g, int scrollOffsetY) {
        int x, y;
        if ((kind == 18) || (kind == 9) || (kind == 16) || (kind == 17)) {
            x = (Pica.screenWidth - IconDrawer.gap - image.getWidth()) / 2;
            y = scrollOffsetY - 8;
            Pica.drawClippedImage(g, x, y, image,
                    0, 0, image.getWidth(), image.getHeight());
        } else {

            String s = name + "(" + this.props.size2() + ")";
            if (checked) {
                Pica.drawClippedImage(g, IconDrawer.gap, scrollOffsetY - 8, Pica.stateImage,
                        32, 0, 16, 16);
            } else {
                Pica.drawClippedImage(g, IconDrawer.gap, scrollOffsetY - 8, Pica.stateImage,
                        48, 0, 16, 16);
            }

            g.drawString(s,
                    IconDrawer.secondSlotX,
                    scrollOffsetY - (Pica.fontHeight / 2),
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    public final boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof String) {
            return this.name.equals((String) o);
        } else if (o instanceof MediaItem) {
            return ((this.name.equals(((MediaItem) o).name))
                    && (this.kind == ((MediaItem) o).kind));
        }
        return false;
    }
}
