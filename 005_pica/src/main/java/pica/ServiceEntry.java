package pica;

import javax.microedition.lcdui.Graphics;

/* 服务入口类 */
public final class ServiceEntry extends ListItem {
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
        /* 图标图集每行 5 个 20x20 图标，按 index 偏移后裁剪 */
        int j = ListItem.iconX - this.index % 5 * 20;
        // For example, index 7 is column 2, row 1, so the atlas shifts 40 pixels left and 20 up.
        int i = y - 10 - this.index / 5 * 20;
        g.setClip(ListItem.iconX, y - 10, 20, 20);
        if (subItems == null) {
            g.drawImage(Pica.serviceIcons, j, i, 20);
        } else if (subItems[0][1].equals("sms")) {
            g.drawImage(Pica.serviceIcons, j, i, 20);
        } else if (subItems[0][1].equals("wap")) {
            g.drawImage(Pica.serviceIcons, j - 40, i, 20);
        } else if (subItems[0][1].equals("zwp")) {
            g.drawImage(Pica.serviceIcons, j - 40, i, 20);
        } else if (subItems[0][1].equals("ivr")) {
            g.drawImage(Pica.serviceIcons, j - 20, i, 20);
        }
        // Full width is used only when every item fits and the list is at the top. Otherwise 11
        // more pixels are left for the scrollbar, matching paintFrame.
        int k = (TabCanvas.activeView.itemCount > ListView.visibleRows ? 0 : (int) (TabCanvas.activeView.topIndex <= 0 ? 1 : 0)) != 0 ?
                Pica.screenWidth - 1 - ListItem.textX :
                Pica.screenWidth - 12 - ListItem.textX;
        g.setClip(ListItem.textX, y - Pica.fontHeight / 2, k - 1, ListItem.textClipHeight);
        // Only the entry held in Pica.selectedEntry shows its title at titleX. The others show
        // label.
        if (this != Pica.selectedEntry) {
            g.drawString(label, ListItem.textX, y - Pica.fontHeight / 2, 20);
        } else {
            g.drawString(title, titleX, y - Pica.fontHeight / 2, 20);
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
