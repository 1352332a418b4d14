/*
 * A channel row holding a name, a title taken from the name when none is given, an icon index into
 * the Pica.channelIcon atlas and an optional table of actions. paint clips the atlas to one
 * 24-pixel cell, shifted by the channel named in actions[0][1]. It then draws label, or the title
 * at textX when this entry is Pica.scrollingEntry. equals compares names, against either a String
 * or another entry.
 */
package pica;

import javax.microedition.lcdui.Graphics;

/* 服务入口类 */
public final class ServiceEntry extends IconDrawer {
    /* 成员变量 */
    public String[][] actions;
    public String name = null;
    public String title = null;
    public int iconIndex = 0;
    public String label = "";
    public String mode = "";
    public String params = "";

    /* 构造函数 */
    public ServiceEntry(String name, String title, int iconIndex, String[][] actions,
                        ContactGroup group, String mode, String params) {
        this.name = name;
        this.title = title;
        this.iconIndex = iconIndex;
        /* 复制子项 */
        if (actions != null) {
            // The copy is always 20 rows of 5, so the given table must have at most 20 rows and at
            // least 5 columns per row; unused rows stay null.
            this.actions = new String[20][5];
            for (int i = 0; i < actions.length; i++) {
                for (int j = 0; j < 5; j++) {
                    this.actions[i][j] = actions[i][j];
                }
            }
        }
        /* 未指定标题时由名称推导 */
        if (this.title == null || this.title.length() == 0) {
            // Using > 0 means a leading '@' keeps the whole name. For example, "bob@host" gives
            // the title "bob". name must not be null.
            if (name.indexOf('@') > 0) {
                this.title = name.substring(0, name.indexOf('@'));
            } else {
                this.title = name;
            }
        }
        this.name.toLowerCase();
        this.mode = mode;
        this.params = params;
    }

    /* 绘制项 */
    public final void paint(Graphics g, int y) {
        /* 图标图集每行 5 个 24x24 图标，按 iconIndex 偏移后裁剪 */
        int atlasX = IconDrawer.iconSlotX - this.iconIndex % 5 * 24;
        // For example, index 7 is column 2, row 1, so the atlas shifts 48 pixels left and 24 up.
        int atlasY = y - 12 - this.iconIndex / 5 * 24;
        // Clipping to the slot leaves only one 24x24 cell of the atlas drawn at the shifted
        // position.
        g.setClip(IconDrawer.iconSlotX, y - 12, 24, 24);
        if (actions == null) {
            g.drawImage(Pica.channelIcon, atlasX, atlasY, Graphics.TOP | Graphics.LEFT);
        } else if (actions[0][1].equals("sms")) {
            g.drawImage(Pica.channelIcon, atlasX, atlasY, Graphics.TOP | Graphics.LEFT);
        } else if (actions[0][1].equals("wap")) {
            g.drawImage(Pica.channelIcon, atlasX - 48, atlasY, Graphics.TOP | Graphics.LEFT);
        } else if (actions[0][1].equals("zwp")) {
            g.drawImage(Pica.channelIcon, atlasX - 48, atlasY, Graphics.TOP | Graphics.LEFT);
        } else if (actions[0][1].equals("ivr")) {
            g.drawImage(Pica.channelIcon, atlasX - 24, atlasY, Graphics.TOP | Graphics.LEFT);
        }
        // When the current list fits without scrolling, text may run to 1 pixel from the right
        // edge; otherwise 12 pixels are kept clear for the scrollbar.
        int textWidth = TabCanvas.current.itemCount <= ListView.visibleRows && TabCanvas.current.topIndex <= 0 ?
                Pica.screenWidth - 1 - IconDrawer.thirdSlotX :
                Pica.screenWidth - 12 - IconDrawer.thirdSlotX;
        g.setClip(IconDrawer.thirdSlotX, y - Pica.fontHeight / 2, textWidth - 1, IconDrawer.textClipHeight);
        // Only the entry held in Pica.scrollingEntry shows its title at textX. The others show
        // label.
        if (this != Pica.scrollingEntry) {
            g.drawString(label, IconDrawer.thirdSlotX, y - Pica.fontHeight / 2, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(title, textX, y - Pica.fontHeight / 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, Pica.screenWidth, Pica.screenHeight);
    }

    public final boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj instanceof String) {
            return this.name.equals((String) obj);
        } else if (obj instanceof ServiceEntry) {
            return this.name.equals(((ServiceEntry) obj).name);
        }
        return false;
    }

}
