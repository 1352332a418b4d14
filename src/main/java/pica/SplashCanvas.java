/*
 * Progress screen shown while the session logs in, waits or logs out, with a status text picked by
 * a numeric state and an eight-frame spinner. setState or the constructor picks the text through
 * refreshState; startAnimation starts a thread whose run loop advances the spinner every 200 ms,
 * watches shared Pica flags to leave the screen once logout finishes or the session ends, and
 * gives up with an alert after a time limit. Only state 0 offers a cancel command, which switches
 * to state 9 and starts a logout.
 */
package pica;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable, CommandListener {
   public boolean loggedOut;
   public boolean running;
   private int frameIndex;
   private int state;
   private String message = "";
   private Command cancelCommand;
   private Displayable previousScreen;

   static {
      String[] labels = new String[]{Pica.messages[22], Pica.messages[55], Pica.messages[56], Pica.messages[57], Pica.messages[58], Pica.messages[59], Pica.messages[60], "", Pica.messages[31]};
   }

   /**
    * Records the screen size in Pica for the whole program; failures are swallowed, so the canvas
    * can exist without its command or text.
    */
   public SplashCanvas() {
      try {
         this.cancelCommand = new Command(Pica.messages[1], Command.BACK, 0);
         Pica.screenWidth = this.getWidth();
         Pica.screenHeight = this.getHeight();
         this.refreshState();
      } catch (Exception e) {
      }
   }

   /**
    * running must be true before the thread starts, because run exits as soon as it sees it false.
    */
   public final void startAnimation() {
      this.running = true;
      (new Thread(this)).start();
   }

   /**
    * Clears loggedOut and restarts the spinner, then sets the text for the current state; a state
    * outside 0 to 9 keeps the previous text.
    */
   private void refreshState() throws Exception {
      this.loggedOut = false;
      this.frameIndex = 0;
      switch(this.state) {
      case 0:
         // With a login ad image in state 0 the text is left unchanged, since the image takes the
         // screen.
         if (Pica.loginAdImage == null) {
            this.message = Pica.messages[61];
         }

         // Removing the command before adding it keeps it from being attached twice when state 0
         // is set again.
         if (this.cancelCommand != null) {
            this.removeCommand(this.cancelCommand);
         }

         this.addCommand(this.cancelCommand);
         this.setCommandListener(this);
         return;
      case 1:
         this.message = Pica.messages[62];
         // Every state except 0 drops the cancel command, so only the login wait can be cancelled.
         if (this.cancelCommand != null) {
            this.removeCommand(this.cancelCommand);
         }
         break;
      case 2:
         this.message = Pica.messages[63];
         if (this.cancelCommand != null) {
            this.removeCommand(this.cancelCommand);
         }
         return;
      case 3:
         this.message = Pica.messages[64];
         if (this.cancelCommand != null) {
            this.removeCommand(this.cancelCommand);
         }
         return;
      case 4:
         this.message = Pica.messages[65];
         if (this.cancelCommand != null) {
            this.removeCommand(this.cancelCommand);
         }
         return;
      case 5:
         this.message = Pica.messages[66];
         if (this.cancelCommand != null) {
            this.removeCommand(this.cancelCommand);
         }
         return;
      case 6:
         this.message = Pica.messages[67];
         if (this.cancelCommand != null) {
            this.removeCommand(this.cancelCommand);
         }
         return;
      case 7:
         this.message = Pica.messages[68];
         if (this.cancelCommand != null) {
            this.removeCommand(this.cancelCommand);
         }
         return;
      case 8:
         this.message = Pica.messages[69];
         if (this.cancelCommand != null) {
            this.removeCommand(this.cancelCommand);
         }
         return;
      case 9:
         this.message = Pica.messages[170];
         if (this.cancelCommand != null) {
            this.removeCommand(this.cancelCommand);
         }
      }
   }

   /**
    * The state is stored before refreshState, which reads it; previousScreen is where the timeout
    * alert returns in states other than 0.
    */
   public final void setState(int state, Displayable previousScreen) {
      this.state = state;
      this.previousScreen = previousScreen;

      try {
         this.refreshState();
      } catch (Exception e) {
      }
   }

   /**
    * Each pass sleeps 200 ms, so ticks counts roughly fifths of a second: state 8 exits the
    * application after about 40 s, and any state times out after about 80 s.
    */
   public final void run() {
      int ticks = 0;

      while(this.running) {
         ++ticks;
         if (ticks > 200 && this.state == 8) {
            Pica.instance.notifyDestroyed();
            return;
         }

         // The alert replaces this canvas on the display, so the next pass takes the not-current
         // branch, stops the loop and resets ticks.
         if (ticks > 400) {
            if (this.state == 0) {
               try {
                  Pica.worker.finishSession(true);
               } catch (Exception e) {
               }

               Pica.showErrorAlert(Pica.messages[70], Pica.loginScreen);
            } else {
               if (Pica.retrying) {
                  Pica.retrying = false;
               }

               Pica.showErrorAlert(Pica.messages[71], this.previousScreen);
            }
         }

         try {
            Thread.sleep(200L);
         } catch (Exception e) {
         }

         ++this.frameIndex;
         // Cycles 0 to 7, so Pica.spinnerFrames needs at least eight images.
         if (this.frameIndex > 7) {
            this.frameIndex = 0;
         }

         // Only acts while a SplashCanvas is showing; once another screen is current, the loop
         // ends.
         if (Pica.display.getCurrent() instanceof SplashCanvas) {
            if (Pica.presence == 16) {
               // Under presence 16 the application exits only when logout was sent, the request
               // queue has drained and the worker is stopping.
               if (Pica.logoutSent && Pica.worker.queue.isEmpty() && Pica.worker.stopping) {
                  try {
                     Pica.worker.aborted = true;
                     Pica.instance.notifyDestroyed();
                     return;
                  } catch (Exception e) {
                  }
               }
            } else if (Pica.logoutSent && Pica.logoutConfirmed) {
               // A confirmed logout ends the session and shows an info alert for 3000 ms before
               // the login screen.
               try {
                  Pica.worker.finishSession(true);
               } catch (Exception e) {
               }

               Pica.showInfoAlert(Pica.messages[72], 3000, Pica.loginScreen);
            } else if (Pica.notifier.state == -1) { // not over the alert just shown (the session may already have ended)
               this.running = false;
               Pica.worker.aborted = true;
               Pica.display.setCurrent(Pica.loginScreen);
            }
         } else {
            this.running = false;
            ticks = 0;
         }

         this.repaint();
      }

   }

   /**
    * Paints a white background, the ad image in state 0, the status text near the bottom, then the
    * spinner.
    */
   protected final void paint(Graphics graphics) {
      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, Pica.screenWidth, Pica.screenHeight);
      graphics.setColor(0);
      graphics.setFont(Pica.font);
      if (Pica.loginAdImage != null && this.state == 0) {
         graphics.drawImage(Pica.loginAdImage, Pica.screenWidth >> 1, 52, Graphics.HCENTER | Graphics.TOP);
      }

      int index;
      // Text that fits is centred on one line whose baseline is 20 pixels above the bottom.
      if (Pica.font.stringWidth(this.message) <= Pica.screenWidth) {
         graphics.drawString(this.message, Pica.screenWidth / 2, Pica.screenHeight - 20, Graphics.HCENTER | Graphics.BASELINE);
      } else {
         char[] chars = this.message.toCharArray();
         graphics.setColor(0);
         int lineY;
         byte bottomMargin = 20;
         lineY = Pica.screenHeight - bottomMargin;
         int lineStep = Pica.font.getHeight() + 1;
         Vector lines;
         (lines = new Vector()).addElement(new StringBuffer());

         // wrap the message; a word that overflows moves whole to the next line
         for(index = 0; index < this.message.length(); ++index) {
            if (chars[index] == '\n') {
               lines.addElement(new StringBuffer());
            } else {
               int charWidth = Pica.font.charWidth(chars[index]);
               StringBuffer line;
               int lineLength = (line = (StringBuffer)lines.lastElement()).length();
               // A line overflows when 5 pixels of left margin, its width and the new character
               // pass the width less 5 pixels of right margin.
               if (5 + Pica.font.stringWidth(line.toString()) + charWidth > Pica.screenWidth - 5) {
                  if (Pica.isLetter(chars[index])) {
                     boolean wrapped = false;
                     int pos = lineLength - 1;

                     while(pos >= 0) {
                        // The search backs up to the last non-letter; the text after it plus the
                        // new character start a new line, and delete also removes that separator
                        // from the old line.
                        if (!Pica.isLetter(line.charAt(pos))) {
                           lines.addElement(new StringBuffer());
                           ((StringBuffer)lines.lastElement()).append(line.toString().substring(pos + 1));
                           ((StringBuffer)lines.lastElement()).append(chars[index]);
                           line.delete(pos, lineLength);
                           wrapped = true;
                           break;
                        }

                        --pos;
                     }

                     // A word with no separator on its line is broken where it overflows.
                     if (!wrapped) {
                        lines.addElement(new StringBuffer());
                        ((StringBuffer)lines.lastElement()).append(chars[index]);
                     }
                  } else {
                     lines.addElement(new StringBuffer());
                     ((StringBuffer)lines.lastElement()).append(chars[index]);
                  }
               } else {
                  ((StringBuffer)lines.lastElement()).append(chars[index]);
               }
            }
         }

         // Shifts the first line up so the last one sits on the bottom baseline; for example 3
         // lines with a 14-pixel font (step 15) start at screenHeight minus 50.
         lineY -= (lines.size() - 1) * lineStep;
         for(index = 0; index < lines.size(); ++index) {
            graphics.drawString(((StringBuffer)lines.elementAt(index)).toString(), 5, lineY, Graphics.LEFT | Graphics.BASELINE);
            lineY += lineStep;
         }
      }

      index = this.frameIndex;
      Image frame = Pica.spinnerFrames[index];
      if (Pica.loginAdImage != null) {
         // With an ad image the spinner sits centred 6 pixels from the top, above the image drawn
         // at 52.
         graphics.drawImage(frame, Pica.screenWidth >> 1, 6, Graphics.HCENTER | Graphics.TOP);
      } else {
         // The shift applies to the whole difference, so this centres the frame and lifts it 10
         // pixels; anchor 0 means top-left.
         graphics.drawImage(frame, Pica.screenWidth - frame.getWidth() >> 1, (Pica.screenHeight - frame.getHeight() >> 1) - 10, 0);
      }

   }

   /**
    * Cancel sets userCancelled and shows state 9 returning to the login screen; under presence 16
    * no logout is started.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if (command == this.cancelCommand) {
         Pica.userCancelled = true;
         Pica.progressScreen.setState(9, Pica.loginScreen);
         if (Pica.presence != 16) {
            Pica.worker.stopping = true;
            Pica.logout(true);
         }
      }

   }

   /**
    * Unless refreshing is manual, any key resets Pica.interval to its first delay and sets
    * refreshReset.
    */
   protected final void keyPressed(int keyCode) {
      if (!Pica.manualRefresh) {
         Pica.interval = Pica.delays[0];
         Pica.refreshReset = true;
      }

   }
}
