package pica;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * Chat-header ad item. The items wait in Pica.chatQueue; each chat page takes the head one in turn
 * and shows it in the row under the header. Its text scrolls through a ScrollTask while it runs,
 * and activating the row opens its link.
 */
public final class Updater {
    /** Copied to Pica.sortMode when an item is taken for a chat page. */
    public static int currentMode;
    /**
     * Stays true: the pages that close or replace a chat cancel its timer without telling the
     * item, so each page that takes it starts its scrolling afresh.
     */
    public boolean paused = true;
    /** The scrolling task; callers null it when they cancel its timer. */
    public TimerTask task;
    public String text;
    /** wap, zwp or tel, as for the other ads (AdLoader). */
    public String linkType;
    public String link;
    /** Attributes of the visit report, sent verbatim. */
    public String advisit;

    public Updater(String text, String linkType, String link, String advisit) {
        this.text = text;
        this.linkType = linkType;
        this.link = link;
        this.advisit = advisit;
    }

    /** Starts the text scrolling from the left edge on a fresh timer, in place of any running one. */
    public final void resume() {
        if (Pica.refreshTimer != null) Pica.refreshTimer.cancel();
        Pica.chatScrollX = ListView.margin;
        task = new ScrollTask(Pica.font.stringWidth(text));
        Pica.refreshTimer = new Timer();
        Pica.refreshTimer.schedule(task, 1000, 200);
    }

    /** Draws the row under the header; it is framed while the header row has the focus. */
    public final void paint(Graphics g) {
        int y = ListView.headerHeight;
        g.setColor(237, 240, 249);
        g.fillRect(0, y, Pica.screenWidth, Pica.rowHeight);
        if (Pica.tabCanvas.tapArmed) {
            g.setColor(91, 104, 177);
            g.drawRect(0, y, Pica.screenWidth - 1, Pica.rowHeight - 1);
        }
        g.setColor(0, 0, 205);
        g.setFont(Pica.font);
        g.setClip(ListView.margin, y, Pica.screenWidth - 2 * ListView.margin, Pica.rowHeight);
        g.drawString(text, Pica.chatScrollX, y + (Pica.rowHeight - Pica.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, Pica.screenWidth, Pica.screenHeight);
    }

    /** Opens the link, then reports the visit; a failure shows the link instead. */
    public final void refresh() {
        try {
            if (linkType.equals("tel")) {
                Pica.getInstance().callPhone(link);
            } else if (linkType.equals("zwp")) {
                Pica.openUrl(link, (byte) -1);
            } else {
                Pica.getInstance().openPlatformUrl(link);
            }
        } catch (Exception e) {
            Pica.showDialog(Pica.messages[35], Pica.messages[linkType.equals("tel") ? 215 : 214] + link, Pica.display.getCurrent());
            return;
        }
        Pica.worker.sendAdvisit("<advisit from='" + Pica.loginScreen.userName + "' " + advisit + "/>");
    }
}
