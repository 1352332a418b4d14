package pica;

import javax.microedition.lcdui.Graphics;

public final class UrlLink extends FormItem {
    String label;
    String url;
    public int visibleHeight = Pica.screenHeight - 48;

    public UrlLink() {
        // Both paint and open act only in state 2, so the link does nothing while it stays in
        // state 3.
        this.state = 3;
        this.height = lineHeight - 4;
        this.style = 1;
    }

    public final void paint(Graphics g, int contentY) {
        if (this.state == 2) {
            g.setColor(0, 0, 205);
            g.setFont(Pica.font);
            // The link is drawn only when its top lies between 0 and visibleHeight below the
            // scroll offset. Focus fills behind it and switches the text to white.
            if (this.focused && this.y - contentY <= visibleHeight && this.y - contentY >= 0) {
                g.fillRect(x, this.y + FormView.contentTop - contentY, this.width, this.height);
                g.setColor(255, 255, 255);
            }
            if (this.y - contentY <= visibleHeight && this.y - contentY >= 0) {
                g.drawString(label, x, this.y + FormView.contentTop - contentY, 20);
            }
        }
    }

    public final void open() {
        if (this.state == 2) {
            try {
                Pica.getInstance().openUrl(url);
            } catch (Exception e) {
                // The alert returns to the screen that was current when opening failed.
                Pica.showAlert(Pica.texts[35], new StringBuffer().append(Pica.texts[214]).append(url).toString(),
                        Pica.display.getCurrent());
            }
        }
    }

}
