/*
 * Represents one element of a rendered page (plain text, a horizontal rule, an invisible
 * zero-height item, or a link of one of several kinds) and lays it out, paints it and acts on
 * selection. The constructor sizes the item and, when it is wider than ListView.contentWidth,
 * wraps the text into the lines that paint draws. activate dispatches on the kind: some links open
 * a URL, one places a phone call, and SMS links send a message on a separate thread through run,
 * optionally after the user edits it in a TextBox handled by commandAction. After a successful
 * action, the visit is reported to Pica.worker when advisitXml is non-empty.
 */
package pica;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class LinkItem extends Item2 implements Runnable, CommandListener {
   private String text = null;
   private String[] lines = null;
   private String target = null;
   /**
    * An underlined variant of Pica.font used for links; paintLink switches to it and restores
    * Pica.font afterwards.
    */
   public static Font font = Font.getFont(Pica.font.getFace(), Font.STYLE_UNDERLINED, Pica.font.getSize());
   String smsBody = "";
   String address = "";
   String advisitXml = "";
   /**
    * Commands are recreated for each screen shown, and commandAction compares by identity, so only
    * the most recently created ones are recognised.
    */
   private Command cancelCommand;
   private Command sendCommand;

   public LinkItem(String text, String target, String advisitXml, byte kind) {
      this.text = text;
      super.type = kind;
      this.target = target;
      super.height = Pica.rowHeight;
      this.advisitXml = advisitXml;
      // Rules (4) and zero-height items (5) take the full content width; other kinds measure their
      // text, with 1 as the width of empty text.
      if (super.type == 4) {
         super.width = ListView.contentWidth;
      } else if (super.type == 5) {
         super.width = ListView.contentWidth;
         super.height = 0;
      } else if (!this.text.equals("") && this.text.length() != 0) {
         super.width = Pica.font.stringWidth(this.text);
      } else {
         super.width = 1;
      }

      // Only over-wide items are wrapped. lines stays null for single-line items, and paintLines
      // is reached only when singleLine is false.
      if (super.width > ListView.contentWidth) {
         super.singleLine = false;
         super.lineCount = this.wrapText(text);
      }

   }

   public final void paint(Graphics graphics, int scrollX, int scrollY) {
      // Kinds without a case here, such as 5, draw nothing.
      switch(super.type) {
      case 1:
         this.paintText(graphics, scrollX, scrollY);
         return;
      case 2:
         this.paintLink(graphics, scrollX, scrollY);
         return;
      case 4:
         this.paintRule(graphics, scrollX, scrollY);
         break;
      case 18:
         this.paintLink(graphics, scrollX, scrollY);
         return;
      case 19:
         this.paintLink(graphics, scrollX, scrollY);
         return;
      case 20:
         this.paintLink(graphics, scrollX, scrollY);
         return;
      case 21:
         this.paintLink(graphics, scrollX, scrollY);
         return;
      }

   }

   private int wrapText(String value) {
      int lineWidth = ListView.margin;
      int lineCount = 1;
      char[] chars = value.toCharArray();
      Vector parts = new Vector();
      int lineStart = 0;

      for(int index = 0; index < value.length(); ++index) {
         // A line breaks before the current char when it would not fit in what remains. For
         // example, with contentWidth 100, margin 4 and 8-pixel chars, twelve chars bring
         // lineWidth to 100, and the thirteenth starts a new line.
         if (ListView.contentWidth - lineWidth < Pica.font.charWidth(chars[index])) {
            lineWidth = ListView.margin;
            ++lineCount;
            parts.addElement(value.substring(lineStart, index));
            lineStart = index;
         }

         lineWidth += Pica.font.charWidth(chars[index]);
      }

      parts.addElement(value.substring(lineStart));
      // lineCount equals the number of parts, since each break adds one part and the tail adds the
      // last.
      this.lines = new String[lineCount];

      for(int index = 0; index < parts.size(); ++index) {
         this.lines[index] = (String)parts.elementAt(index);
      }

      return lineCount;
   }

   private void paintRule(Graphics graphics, int scrollX, int scrollY) {
      graphics.setColor(128, 128, 128);
      // y is the item's bottom edge, so the line sits half a row above it, shortened on the right
      // by two margins and half a row.
      graphics.drawLine(super.x - scrollX, super.y - scrollY + ListView.headerHeight - super.height / 2, super.x - scrollX + super.width - 2 * ListView.margin - super.height / 2, super.y - scrollY + ListView.headerHeight - super.height / 2);
   }

   private void paintText(Graphics graphics, int scrollX, int scrollY) {
      graphics.setColor(0, 0, 0);
      if (super.singleLine) {
         // Screen position is the item position minus the scroll offset, shifted down by the
         // header height; text is anchored at its bottom-left.
         graphics.drawString(this.text, super.x - scrollX, super.y - scrollY + ListView.headerHeight, Graphics.BOTTOM | Graphics.LEFT);
      } else {
         this.paintLines(scrollX, scrollY, graphics, Pica.font);
      }

   }

   private void paintLink(Graphics graphics, int scrollX, int scrollY) {
      graphics.setFont(font);
      graphics.setColor(0, 0, 205);
      if (super.singleLine) {
         // Selection is shown by filling the box in link blue and drawing the text in white.
         if (super.selected) {
            graphics.fillRect(super.x - scrollX, super.y - scrollY + ListView.headerHeight - super.height, super.width, super.height);
            graphics.setColor(255, 255, 255);
         }

         graphics.drawString(this.text, super.x - scrollX, super.y - scrollY + ListView.headerHeight, Graphics.BOTTOM | Graphics.LEFT);
      } else {
         this.paintLines(scrollX, scrollY, graphics, font);
      }

      graphics.setFont(Pica.font);
   }

   private void paintLines(int scrollX, int scrollY, Graphics graphics, Font lineFont) {
      int lineY = super.y;

      for(int index = 0; index < this.lines.length; ++index) {
         // only lines inside the visible area are drawn
         if (lineY > scrollY && lineY - super.height < scrollY + WebBrowser.viewHeight) {
            // Plain text (1) is never highlighted; unselected lines keep the colour and font set
            // by the caller.
            if (super.selected && super.type != 1) {
               graphics.setColor(0, 0, 205);
               graphics.fillRect(super.x - scrollX, lineY - scrollY + ListView.headerHeight - super.height, lineFont.stringWidth(this.lines[index]), super.height);
               graphics.setColor(255, 255, 255);
            }

            graphics.drawString(this.lines[index], super.x - scrollX, lineY - scrollY + ListView.headerHeight, Graphics.BOTTOM | Graphics.LEFT);
         }

         // Each following line sits one row height plus ListView.spacing lower.
         lineY = lineY + super.height + ListView.spacing;
      }

   }

   public final void activate() {
      try {
         // Kind 18 resolves and opens a platform URL, 19 places a call, 20 and 21 send an SMS, and
         // 2 goes to Pica.openUrl.
         if (super.type == 2 || super.type == 18 || super.type == 19 || super.type == 20 || super.type == 21) {
            String link;
            if (super.type == 18) {
               // resolve a relative link against the current page address
               if (!(link = this.target).startsWith("http://") && !link.startsWith("https://")) {
                  if (link.startsWith("./")) {
                     link = Pica.contentBrowser.baseUrl + link.substring(2);
                  } else if (link.startsWith("/")) {
                     String rest = Pica.contentBrowser.baseUrl.substring(7);
                     String host = rest.substring(0, rest.indexOf('/'));
                     link = "http://" + host + link;
                  } else if (link.startsWith("../")) {
                     String base = Pica.contentBrowser.baseUrl;

                     // Each "../" drops one directory: a base ending ".../a/b/" loses its trailing
                     // slash to become ".../a/b", then is cut after the preceding slash to
                     // ".../a/". This relies on baseUrl ending with '/'.
                     for(; link.startsWith("../"); link = link.substring(3)) {
                        base = base.substring(0, base.lastIndexOf('/'));
                        base = base.substring(0, base.lastIndexOf('/') + 1);
                     }

                     link = base + link;
                  } else {
                     link = Pica.contentBrowser.baseUrl + link;
                  }
               }

               try {
                  Pica.getInstance().openPlatformUrl(link);
               } catch (Exception e) {
                  // On failure the dialog names the link and the visit is not reported.
                  Pica.showDialog(Pica.messages[35], Pica.messages[214] + link, Pica.display.getCurrent());
                  return;
               }

               // The visit report is an advisit element carrying the user name followed by the
               // attribute text stored in advisitXml.
               if (this.advisitXml != null && this.advisitXml.length() > 0) {
                  StringBuffer buffer;
                  (buffer = new StringBuffer()).append("<advisit from='");
                  buffer.append(Pica.loginScreen.userName);
                  buffer.append("' ");
                  buffer.append(this.advisitXml);
                  buffer.append("/>");
                  Pica.worker.sendAdvisit(buffer.toString());
               }

               return;
            }

            if (super.type == 19) {
               try {
                  Pica.getInstance().callPhone(this.target);
               } catch (Exception e) {
                  Pica.showDialog(Pica.messages[35], Pica.messages[215] + this.target, Pica.display.getCurrent());
                  return;
               }

               if (this.advisitXml != null && this.advisitXml.length() > 0) {
                  StringBuffer buffer;
                  (buffer = new StringBuffer()).append("<advisit from='");
                  buffer.append(Pica.loginScreen.userName);
                  buffer.append("' ");
                  buffer.append(this.advisitXml);
                  buffer.append("/>");
                  Pica.worker.sendAdvisit(buffer.toString());
               }

               return;
            }

            if (super.type == 20) {
               link = this.target;
               // target holds the number and the message body separated by the first ';'. Without
               // one, substring throws and the outer catch silently ignores the activation.
               this.address = link.substring(0, link.indexOf(";"));
               this.smsBody = link.substring(link.indexOf(";") + 1).substring(0);
               if (Pica.smsSupported) {
                  (new Thread(this)).start();
                  return;
               }

               this.showSmsError();
               return;
            }

            if (super.type == 21) {
               link = this.target;
               this.address = link.substring(0, link.indexOf(";"));
               this.smsBody = link.substring(link.indexOf(";") + 1).substring(0);
               if (Pica.smsSupported) {
                  // The body is offered for editing with a 256-char limit, and sending is
                  // triggered from commandAction.
                  TextBox box = new TextBox(Pica.messages[211], "", 256, TextField.ANY);
                  box.setString(this.smsBody);
                  this.cancelCommand = new Command(Pica.messages[1], Command.BACK, 0);
                  this.sendCommand = new Command(Pica.messages[86], Command.OK, 1);
                  box.addCommand(this.cancelCommand);
                  box.addCommand(this.sendCommand);
                  box.setCommandListener(this);
                  Pica.display.setCurrent(box);
                  return;
               }

               Form form = new Form(Pica.messages[212]);
               this.cancelCommand = new Command(Pica.messages[1], Command.BACK, 0);
               form.append(Pica.messages[213] + this.address + "!");
               form.addCommand(this.cancelCommand);
               form.setCommandListener(this);
               Pica.display.setCurrent(form);
            } else {
               Pica.openUrl(this.target, (byte)-1);
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Sends smsBody to address through the Wireless Messaging API. An error in send or close shows
    * the error form and skips the report, while success reports the visit and returns to
    * Pica.tabCanvas.
    */
   public final void run() {
      String destination = "sms://" + this.address;
      MessageConnection connection = null;
      boolean failed = false;

      TextMessage message;
      try {
         (message = (TextMessage)(connection = (MessageConnection)Connector.open(destination)).newMessage("text")).setPayloadText(this.smsBody);
         connection.send(message);
      } catch (Exception e) {
         failed = true;
         this.showSmsError();
      }

      if (connection != null) {
         try {
            connection.close();
         } catch (Exception e) {
            failed = true;
            this.showSmsError();
         }
      }

      if (!failed) {
         if (this.advisitXml != null && this.advisitXml.length() > 0) {
            StringBuffer buffer;
            (buffer = new StringBuffer()).append("<advisit from='");
            buffer.append(Pica.loginScreen.userName);
            buffer.append("' ");
            buffer.append(this.advisitXml);
            buffer.append("/>");
            Pica.worker.sendAdvisit(buffer.toString());
         }

         Pica.display.setCurrent(Pica.tabCanvas);
      }

   }

   /**
    * Shows a form quoting the body and the number; its cancel command is the one commandAction
    * recognises, leading back to tabCanvas.
    */
   private void showSmsError() {
      Form form = new Form(Pica.messages[212]);
      this.cancelCommand = new Command(Pica.messages[1], Command.BACK, 0);
      form.append(Pica.messages[201] + this.smsBody + Pica.messages[173] + this.address + "!");
      form.addCommand(this.cancelCommand);
      form.setCommandListener(this);
      Pica.display.setCurrent(form);
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == this.cancelCommand) {
         Pica.display.setCurrent(Pica.tabCanvas);
      } else if (command == this.sendCommand && (this.smsBody = ((TextBox)Pica.display.getCurrent()).getString()).length() != 0) {
         displayable.removeCommand(this.sendCommand);
         (new Thread(this)).start();
      }

   }
}
