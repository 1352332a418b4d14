package pica;

import javax.microedition.lcdui.Graphics;

/* 服务入口类 */
public final class ServiceEntry extends IconDrawer {
    /* 成员变量 */
    public String[][] subItems;
    public String name = null;
    public String title = null;
    public int index = 0;
    public String label = "";
    public String link = "";
    public String extra = "";

    /* 构造函数 */
    public ServiceEntry(String displayName, String operator, int status, String[][] subItems,
                        ContactGroup group, String memberName, String phoneNumber) {
        this.name = displayName;
        this.title = operator;
        this.index = status;
        /* 复制子项 */
        if (subItems != null) {
            // The copy is fixed at 20 rows of 5. More than 20 input rows, or a row shorter than 5,
            // throws ArrayIndexOutOfBoundsException.
            this.subItems = new String[20][5];
            for (int i = 0; i < subItems.length; i++) {
                for (int j = 0; j < 5; j++) {
                    this.subItems[i][j] = subItems[i][j];
                }
            }
        }
        /* 未指定标题时由名称推导 */
        if (this.title == null || this.title.length() == 0) {
            // Using > 0 means a leading '@' keeps the whole name. For example, "bob@host" gives
            // the title "bob". displayName must not be null.
            if (displayName.indexOf('@') > 0) {
                this.title = displayName.substring(0, displayName.indexOf('@'));
            } else {
                this.title = displayName;
            }
        }
        this.name.toLowerCase();
        this.link = memberName;
        this.extra = phoneNumber;
    }

    /* 绘制项 */
    public final void paint(Graphics g, int y) {
        /* 图标图集每行 5 个 24x24 图标，按 index 偏移后裁剪 */
        int j = IconDrawer.firstSlotCenterX - this.index % 5 * 24;
        // For example, index 7 is column 2, row 1, so the atlas shifts 48 pixels left and 24 up.
        int i = y - 12 - this.index / 5 * 24;
        g.setClip(IconDrawer.firstSlotCenterX, y - 12, 24, 24);
        if (subItems == null) {
            g.drawImage(Pica.channelIcon, j, i, 20);
        } else if (subItems[0][1].equals("sms")) {
            g.drawImage(Pica.channelIcon, j, i, 20);
        } else if (subItems[0][1].equals("wap")) {
            g.drawImage(Pica.channelIcon, j - 48, i, 20);
        } else if (subItems[0][1].equals("zwp")) {
            g.drawImage(Pica.channelIcon, j - 48, i, 20);
        } else if (subItems[0][1].equals("ivr")) {
            g.drawImage(Pica.channelIcon, j - 24, i, 20);
        }
        // Full width is used only when every item fits and the list is at the top. Otherwise 11
        // more pixels are left for the scrollbar, matching paintFrame.
        int k = (TabCanvas.current.itemCount > ListView.visibleRows ? 0 : (int) (TabCanvas.current.topIndex <= 0 ? 1 : 0)) != 0 ?
                Pica.screenWidth - 1 - IconDrawer.thirdSlotX :
                Pica.screenWidth - 12 - IconDrawer.thirdSlotX;
        g.setClip(IconDrawer.thirdSlotX, y - Pica.fontHeight / 2, k - 1, IconDrawer.firstSlotX);
        // Only the entry held in Pica.scrollingEntry shows its title at iconX. The others show
        // label.
        if (this != Pica.scrollingEntry) {
            g.drawString(label, IconDrawer.thirdSlotX, y - Pica.fontHeight / 2, 20);
        } else {
            g.drawString(title, iconX, y - Pica.fontHeight / 2, 20);
        }
        // The full-screen clip is restored so later drawing is not cut off.
        g.setClip(0, 0, Pica.screenWidth, Pica.screenHeight);
    }

    /**
     * Vector.contains and removeElement rely on this, so entries with the same name count as the
     * same entry, and a bare name string matches too.
     */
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
