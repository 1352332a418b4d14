/*
 * A one-line link widget on a list page: in kind 2 it paints its label in blue, highlighted when
 * selected. activate opens url through Pica.openPlatformUrl and shows a dialog naming the url if
 * that throws.
 */
package pica;

import javax.microedition.lcdui.Graphics;

public final class UrlLink extends Widget {
    String label;
    String url;
    /**
     * A 320-pixel screen gives 264.
     */
    public int visibleHeight = Pica.screenHeight - 56;

    public UrlLink() {
        // Both paint and activate act only in kind 2, so the link does nothing while it stays in
        // kind 3.
        this.kind = 3;
        this.lineStep = rowHeight - 4;
        this.lineCount = 1;
    }

    public final void paint(Graphics g, int contentY) {
        if (this.kind == 2) {
            g.setColor(0, 0, 205);
            g.setFont(Pica.font);
            // Drawing happens only while topY lies between 0 and visibleHeight pixels below the
            // scrolled contentY.
            if (this.selected && this.topY - contentY <= visibleHeight && this.topY - contentY >= 0) {
                g.fillRect(baseX, this.topY + ListPage.viewTop - contentY, this.width, this.lineStep);
                g.setColor(255, 255, 255);
            }
            if (this.topY - contentY <= visibleHeight && this.topY - contentY >= 0) {
                g.drawString(label, baseX, this.topY + ListPage.viewTop - contentY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void activate() {
        if (this.kind == 2) {
            try {
                Pica.getInstance().openPlatformUrl(url);
            } catch (Exception e) {
                Pica.showDialog(Pica.messages[35], new StringBuffer().append(Pica.messages[214]).append(url).toString(),
                        Pica.display.getCurrent());
            }
        }
    }

}
