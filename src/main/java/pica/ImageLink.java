/*
 * Draws one image and, when the item is activated, acts on its url according to type. Type 22
 * resolves a relative path against the content browser's base URL and opens it on the platform, 23
 * places a call, 24 and 25 prompt for an SMS text, and any other type goes through Pica.openUrl.
 * For SMS, activate fills phone (and smsText for 24) and shows a TextBox; commandAction then reads
 * the typed text and starts a thread that runs run(), which sends it. After an action that did not
 * fail, an advisit element built from the user name and advisitTag goes to Pica.worker.
 */
package pica;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Image item with a clickable link. Opens the URL on activation.
 */
public final class ImageLink extends Item2 implements Runnable, CommandListener {

    public Image image = null;
    public int slot;
    public String url = "";
    /**
     * Message body: prefilled by activate for type 24, then replaced by commandAction with the
     * TextBox contents before run reads it.
     */
    String smsText = "";
    /**
     * Number taken from url up to the first ';'; run sends to it and the failure form shows it.
     */
    String phone = "";
    /**
     * An advisit XML fragment sent when the link is activated
     */
    String advisitTag = "";
    /**
     * Both commands are created anew by activate and showSmsFailure; commandAction compares by
     * identity, so only the latest instances match.
     */
    private Command cancelCommand;
    private Command sendCommand;

    /**
     * kind becomes type and selects the branch taken in activate.
     */
    public ImageLink(int w, int h, int slot, String target, String advisit, byte kind) {
        super();
        width = w;
        height = h;
        this.slot = slot;
        type = kind;
        url = target;
        advisitTag = advisit;
    }

    public final void paint(Graphics g, int scrollX, int scrollY) {
        if (image == null) {
            return;
        }

        // Anchored BOTTOM|LEFT, so y is the image's bottom edge; headerHeight shifts drawing below
        // the header.
        g.drawImage(image, x - scrollX, y - scrollY + ListView.headerHeight, Graphics.BOTTOM | Graphics.LEFT);

        if (selected) {
            g.setColor(0x0000ff);
            // Because y is the bottom edge, the frame's top is y minus height, with a 2-pixel
            // margin: for x=10, y=100, a 40x20 image, no scroll and header 30, the rectangle
            // starts at (8,108) and is 43x23.
            g.drawRect(x - scrollX - 2, y - scrollY + ListView.headerHeight - height - 2, width + 3 , height + 3);
        }
    }

    /**
     * Opens the link URL or initiates an SMS based on the item type.
     */
    public final void activate() {
        try{
            if (type == 22) {
                String link = url;

                if (!link.startsWith("http://") && !link.startsWith("https://")) {
                    if (link.startsWith("./")) {
                        link = Pica.contentBrowser.baseUrl + link.substring(2);
                    } else if (link.startsWith("/")) {
                        String host = Pica.contentBrowser.baseUrl.substring(7);

                        host = host.substring(0, host.indexOf('/'));
                        link = "http://" + host + link;
                    } else if (link.startsWith("../")) {
                        String base = Pica.contentBrowser.baseUrl;

                        while (link.startsWith("../")) {
                            // Each "../" drops the trailing '/' and then the last path segment,
                            // keeping the new trailing slash.
                            base = base.substring(0, base.lastIndexOf('/'));
                            base = base.substring(0, base.lastIndexOf('/') + 1);
                            link = link.substring(3);
                        }

                        link = base + link;
                    } else {
                        link = Pica.contentBrowser.baseUrl + link;
                    }
                }

                // On failure a dialog is shown and the method returns before any advisit is sent.
                try {
                    Pica.getInstance().openPlatformUrl(link);
                } catch (Exception e) {
                    Pica.showDialog(Pica.messages[35], Pica.messages[214] + link, Pica.display.getCurrent());

                    return;
                }

                // only after the load did not fail, track advisit
                if (advisitTag != null && advisitTag.length() > 0) {
                    // Produces <advisit from='USER' TAG/>, with advisitTag inserted as raw
                    // attribute text.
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
                String target = this.url;

                // The url splits at the first ';': "123;hi" gives phone "123" and smsText "hi".
                // Without a ';', indexOf is -1, substring throws, and the outer catch ignores it.
                phone = target.substring(0, target.indexOf(";"));
                smsText = target.substring(target.indexOf(";") + 1).substring(0);

                if (Pica.smsSupported) {
                    // Capacity is at least 256, or larger when the prefilled text is longer.
                    TextBox box = new TextBox(Pica.messages[211] + " " + phone, smsText, Math.max(256, smsText.length()), TextField.ANY);
                    cancelCommand = new Command(Pica.messages[1], Command.BACK, 0);
                    sendCommand = new Command(Pica.messages[86], Command.OK, 1);
                    box.addCommand(cancelCommand);
                    box.addCommand(sendCommand);
                    box.setCommandListener(this);
                    Pica.display.setCurrent(box);
                } else {
                    showSmsFailure();
                }

                return;
            }

            if (type == 25) {
                // Type 25 takes the number up to a ';' or the whole url, and opens an empty text
                // box.
                phone = url.substring(0, ((url.indexOf(";") != -1) ? url.indexOf(";") : url.length()));

                if (Pica.smsSupported) {
                    TextBox box = new TextBox(Pica.messages[211], "", 256, TextField.ANY);
                    cancelCommand = new Command(Pica.messages[1], Command.BACK, 0);
                    sendCommand = new Command(Pica.messages[86], Command.OK, 1);
                    box.addCommand(cancelCommand);
                    box.addCommand(sendCommand);
                    box.setCommandListener(this);
                    Pica.display.setCurrent(box);
                } else {
                    Form form = new Form(Pica.messages[212]);
                    cancelCommand = new Command(Pica.messages[1], Command.BACK, 0);
                    form.append(Pica.messages[213] + phone + "!");
                    form.addCommand(cancelCommand);
                    form.setCommandListener(this);
                    Pica.display.setCurrent(form);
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

    public final void run() {
        boolean failed = false;

        String address = "sms://" + phone;
        MessageConnection connection = null;

        try {
            connection = (MessageConnection) Connector.open(address);

            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);

            message.setPayloadText(smsText);
            connection.send(message);
        } catch (Exception e) {
            failed = true;

            showSmsFailure();
        }

        // The connection is closed even after a send failure; a close failure also marks failure,
        // so the failure form can be shown twice.
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                failed = true;

                showSmsFailure();
            }
        }

        // Only a send and close without failure track the advisit and return to the tab canvas;
        // otherwise the failure form stays current.
        if (failed == false) {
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

    /**
     * The form carries only cancelCommand, so its back key returns to the tab canvas through
     * commandAction.
     */
    private void showSmsFailure() {
        Form form = new Form(Pica.messages[212]);
        cancelCommand = new Command(Pica.messages[1], Command.BACK, 0);
        form.append(Pica.messages[201] + smsText + Pica.messages[173] + phone + "!");
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        Pica.display.setCurrent(form);
    }

    /**
     * Handles the dialog and text box commands.
     * @param cmd the command
     * @param s the displayable
     */
    public final void commandAction(Command cmd, Displayable s) {
        // Cancel returns to the tab canvas from either the text box or the failure form.
        if (cmd == cancelCommand) {
            Pica.display.setCurrent(Pica.tabCanvas);

            return;
        }

        if (cmd == sendCommand) {
            // The current displayable is taken to be the TextBox; empty text is ignored, leaving
            // the box on screen.
            smsText = ((TextBox) Pica.display.getCurrent()).getString();

            if (smsText.length() == 0) {
                return;
            }

            // Removing send before the thread starts stops a second press from starting another
            // send.
            s.removeCommand(sendCommand);
            new Thread(this).start();

            return;
        }
    }
}
