package pica;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MediaItem extends BaseItem {

    public Image image = null;
    public String name = "", album, artist, year, description;
    public byte kind;
    boolean checked = false;

    public static final String TYPE_FOLDER = Pica.texts[15];
    public static final String TYPE_FILE = Pica.texts[16];
    public static final String TYPE_LINK = Pica.texts[17];
    public static final String TYPE_ROOT = Pica.texts[18];
    public ItemProps props = null;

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
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.description = description;
        this.props = new ItemProps();
    }

    public MediaItem(String name, byte kind) throws Exception {

        this.name = name;
        this.kind = kind;
        props = new ItemProps();
    }

    public final void drawItem(Graphics g, int scrollOffsetY) {
        int x, y;
        if ((kind == 18) || (kind == 9) || (kind == 16) || (kind == 17)) {
            x = (Pica.screenWidth - BaseItem.iconX - image.getWidth()) / 2;
            y = scrollOffsetY - 8;
            Pica.drawRegion(g, x, y, image,
                    0, 0, image.getWidth(), image.getHeight());
        } else {

            String s = name + "(" + this.props.getCount() + ")";
            if (checked) {
                Pica.drawRegion(g, BaseItem.iconX, scrollOffsetY - 8, Pica.icons,
                        32, 0, 16, 16);
            } else {
                Pica.drawRegion(g, BaseItem.iconX, scrollOffsetY - 8, Pica.icons,
                        48, 0, 16, 16);
            }

            g.drawString(s,
                    BaseItem.textX,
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
