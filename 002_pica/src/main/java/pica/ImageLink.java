package pica;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Image item with a clickable link. Opens the URL on activation.
 */
public final class ImageLink extends Item2 implements Runnable, CommandListener {

    public Image image = null;
    public int slot;
    public String url = "";
    String smsText = "";
    String phone = "";
    /**
     * An advisit XML fragment sent when the link is activated
     */
    String advisitTag = "";
    private Command okCommand;
    private Command sendCommand;

    public ImageLink(int w, int h, int s, String u, String f, byte a) {
        super();
        width = w;
        height = h;
        this.slot = s;
        type = a;
        url = u;
        advisitTag = f;
    }

    public final void paint(Graphics g, int sx, int sy) {
        if (image == null) {
            return;
        }

        // BOTTOM|LEFT anchoring makes y the image's bottom edge, so the selection frame starts
        // height pixels above it. The frame leaves a two-pixel gap on each side of the image.
        g.drawImage(image, x - sx, y - sy + ListView.rowHeight, Graphics.BOTTOM | Graphics.LEFT);

        if (selected) {
            g.setColor(0x0000ff);
            g.drawRect(x - sx - 2, y - sy + ListView.rowHeight - height - 2, width + 3 , height + 3);
        }
    }

    /**
     * Opens the link URL or initiates an SMS based on the item type.
     */
    public final void activate() {
        try{
            if (type == 22) {
                String ur = url;

                if (!ur.startsWith("http://") && !ur.startsWith("https://")) {
                    if (ur.startsWith("./")) {
                        ur = Pica.contentBrowser.baseUrl + ur.substring(2);
                    } else if (ur.startsWith("/")) {
                        String h = Pica.contentBrowser.baseUrl.substring(7);

                        h = h.substring(0, h.indexOf('/'));
                        ur = "http://" + h + ur;
                    } else if (ur.startsWith("../")) {
                        String t = Pica.contentBrowser.baseUrl;

                        while (ur.startsWith("../")) {
                            t = t.substring(0, t.lastIndexOf('/'));
                            t = t.substring(0, t.lastIndexOf('/') + 1);
                            ur = ur.substring(3);
                        }

                        ur = t + ur;
                    } else {
                        ur = Pica.contentBrowser.baseUrl + ur;
                    }
                }

                try {
                    Pica.getInstance().openPlatformUrl(ur);
                } catch (Exception e) {
                    Pica.showDialog(Pica.messages[35], Pica.messages[214] + ur, Pica.display.getCurrent());

                    return;
                }

                // only after the load did not fail, track advisit
                if (advisitTag != null && advisitTag.length() > 0) {
                    StringBuffer b = new StringBuffer();

                    b.append("<advisit from='");
                    b.append(Pica.loginScreen.userName);
                    b.append("' ");
                    b.append(advisitTag);
                    b.append("/>");

                    Pica.worker.sendAdvisit(b.toString());
                }

                return;
            }

            if (type == 23) {
                try {
                    Pica.getInstance().callPhone(url);
                } catch (Exception e) {
                    Pica.showDialog(Pica.messages[35], Pica.messages[215] + this.url, Pica.display.getCurrent());

                    return;
                }

                if (advisitTag != null && advisitTag.length() > 0) {
                    StringBuffer b = new StringBuffer();

                    b.append("<advisit from='");
                    b.append(Pica.loginScreen.userName);
                    b.append("' ");
                    b.append(advisitTag);
                    b.append("/>");
                    Pica.worker.sendAdvisit(b.toString());
                }

                return;
            }

            if (type == 24) {
                String p = this.url;

                // The url holds "phone;text". Without a ';', indexOf returns -1, substring throws
                // and the outer catch ends activation silently.
                phone = p.substring(0, p.indexOf(";"));
                smsText = p.substring(p.indexOf(";") + 1).substring(0);

                if (Pica.smsSupported) {
                    Displayable a = null;

                    // The size limit is at least the prefilled text length, so a long preset
                    // message still fits the box.
                    a = new TextBox(Pica.messages[211] + " " + phone, smsText, Math.max(256, smsText.length()), 0);
                    okCommand = new Command(Pica.messages[1], Command.BACK, 0);
                    sendCommand = new Command(Pica.messages[86], Command.OK, 1);
                    a.addCommand(okCommand);
                    a.addCommand(sendCommand);
                    a.setCommandListener(this);
                    Pica.display.setCurrent(a);
                } else {
                    showSmsFailure();
                }

                return;
            }

            if (type == 25) {
                // Here the ';' is optional: the phone runs up to it, or is the whole url when
                // there is none.
                phone = url.substring(0, ((url.indexOf(";") != -1) ? url.indexOf(";") : url.length()));

                if (Pica.smsSupported) {
                    Displayable a = null;

                    a = new TextBox(Pica.messages[211], "", 256, 0);
                    okCommand = new Command(Pica.messages[1], Command.BACK, 0);
                    sendCommand = new Command(Pica.messages[86], Command.OK, 1);
                    a.addCommand(okCommand);
                    a.addCommand(sendCommand);
                    a.setCommandListener(this);
                    Pica.display.setCurrent(a);
                } else {
                    Displayable a = null;

                    a = new Form(Pica.messages[212]);
                    okCommand = new Command(Pica.messages[1], Command.BACK, 0);
                    ((Form) a).append(Pica.messages[213] + phone + "!");
                    a.addCommand(okCommand);
                    a.setCommandListener(this);
                    Pica.display.setCurrent(a);
                }

                return;
            }

            // Types other than 22 to 25 open the url through Pica.openUrl; the advisit is sent after
            // that call returns.
            Pica.openUrl(url, (byte) -1);

            // track advisit after opening
            if (advisitTag != null && advisitTag.length() > 0) {
                StringBuffer b = new StringBuffer();

                b.append("<advisit from='");
                b.append(Pica.loginScreen.userName);
                b.append("' ");
                b.append(advisitTag);
                b.append("/>");

                Pica.worker.sendAdvisit(b.toString());
            }

        } catch (Exception e) {
        }
    }

    /**
     * Runs on its own thread, started from commandAction, so the blocking open and send do not
     * hold up the UI event thread.
     */
    public final void run() {
        boolean f = false;

        String a = "sms://" + phone;
        MessageConnection c = null;

        try {
            c = (MessageConnection) Connector.open(a);

            TextMessage t = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);

            t.setPayloadText(smsText);
            c.send(t);
        } catch (Exception e) {
            f = true;

            showSmsFailure();
        }

        // A failure while closing also counts as a failure, so the advisit is not sent and the
        // display stays on the failure form.
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                f = true;

                showSmsFailure();
            }
        }

        if (f == false) {
            // only after sending did not fail, track advisit
            if (advisitTag != null && advisitTag.length() > 0) {
                StringBuffer b = new StringBuffer();

                b.append("<advisit from='");
                b.append(Pica.loginScreen.userName);
                b.append("' ");
                b.append(advisitTag);
                b.append("/>");

                Pica.worker.sendAdvisit(b.toString());
            }

            Pica.display.setCurrent(Pica.tabCanvas);
        }
    }

    private void showSmsFailure() {
        Displayable a = null;

        a = new Form(Pica.messages[212]);
        okCommand = new Command(Pica.messages[1], Command.BACK, 0);
        ((Form) a).append(Pica.messages[201] + smsText + Pica.messages[173] + phone + "!");
        a.addCommand(okCommand);
        a.setCommandListener(this);
        Pica.display.setCurrent(a);
    }

    /**
     * Handles the dialog and text box commands.
     * @param cmd the command
     * @param s the displayable
     */
    public final void commandAction(Command cmd, Displayable s) {
        if (cmd == okCommand) {
            Pica.display.setCurrent(Pica.tabCanvas);

            return;
        }

        if (cmd == sendCommand) {
            smsText = ((TextBox) Pica.display.getCurrent()).getString();

            // An empty message is ignored and the text box stays on screen.
            if (smsText.length() == 0) {
                return;
            }

            s.removeCommand(sendCommand);
            Thread t = new Thread(this);

            t.start();

            return;
        }
    }
}
