/*
 * Fetches an advertisement image over HTTP on a background thread and installs it either as the
 * login-screen image or as a banner at the foot of the contact list. The constructor captures the
 * ad's fields, run picks a branch from type, and download performs the request, routed through the
 * configured proxy when that option is selected. Results are published through static fields on
 * Pica. The footer branch also swaps the banner in Pica.contactList and repaints Pica.tabCanvas.
 */
package pica;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class AdLoader implements Runnable {
   /**
    * The pending flags guard the loops in run, and each loop clears its flag at the end of its
    * body, so a branch makes at most one attempt per run.
    */
   public boolean loginAdPending = false;
   public boolean footerAdPending = false;
   String type = "";
   String heading = "";
   String linkType = "";
   String caption = "";
   String footnote = "";
   String url = "";
   String linkValue = "";
   String linkExtra = "";
   String linkTarget;

   public AdLoader(String type, String heading, String linkType, String caption, String footnote, String url, String linkValue, String linkExtra, String linkTarget, boolean loginAdPending, boolean footerAdPending) {
      this.type = type;
      this.heading = heading;
      this.linkType = linkType;
      this.caption = caption;
      this.footnote = footnote;
      this.url = url;
      this.linkValue = linkValue;
      this.linkExtra = linkExtra;
      this.linkTarget = linkTarget;
      this.loginAdPending = loginAdPending;
      this.footerAdPending = footerAdPending;
   }

   public final void run() {
      int kind;
      byte[] data;
      ContactGroup banner;
      if (this.type.equals("login-prog-ad")) {
         while(this.loginAdPending) {
            try {
               // A null from download leaves the previous image untouched. A three-byte status
               // reply is passed to createImage here, and any exception goes to the catch, which
               // clears the image.
               if ((data = download(this.url)) != null) {
                  Pica.loginAdImage = Image.createImage(data, 0, data.length);
                  LoginForm.saveAdImage(data);
               }
            } catch (Exception e) {
               Pica.loginAdImage = null;
               this.loginAdPending = false;
            }

            this.loginAdPending = false;
         }
      } else if (this.type.equals("roster-footer-ad")) {
         while(this.footerAdPending) {
            try {
               // a three-byte reply is an error code, not an image
               if ((data = download(this.url)) != null && (data == null || data.length != 3)) {
                  Pica.footerAdImage = Image.createImage(data, 0, data.length);
                  // The link kind defaults to 19 when linkType matches none of the four names; for
                  // example "tel" gives 9 and "sms" gives 18, stored in the ContactGroup as a
                  // byte.
                  kind = 19;
                  if (this.linkType.equals("wap")) {
                     kind = 16;
                  } else if (this.linkType.equals("zwp")) {
                     kind = 17;
                  } else if (this.linkType.equals("tel")) {
                     kind = 9;
                  } else if (this.linkType.equals("sms")) {
                     kind = 18;
                  }

                  // The old banner is removed before the new one is added, so the list holds one
                  // footer banner at a time.
                  if (Pica.contactList.banner != null) {
                     Pica.contactList.removeBanner(Pica.contactList.banner);
                     Pica.contactList.banner = null;
                  }

                  banner = new ContactGroup(Pica.footerAdImage, (byte)kind, this.heading, this.caption, this.footnote, this.linkValue, this.linkExtra, this.linkTarget);
                  Pica.contactList.banner = banner;
                  Pica.contactList.addBanner(banner);
                  Pica.tabCanvas.repaint();
               }

               // Marked loaded, with the time, even when download returned null or a three-byte
               // status, as long as no exception was raised.
               Pica.footerAdLoaded = true;
               Pica.footerAdLoadedAt = System.currentTimeMillis();
            } catch (Exception e) {
               Pica.footerAdImage = null;
               this.footerAdPending = false;
            }

            this.footerAdPending = false;
         }
      }

   }

   private static byte[] download(String url) throws Exception {
      HttpConnection connection = null;
      DataInputStream stream = null;

      try {
         // go through the WAP gateway when the proxy option is selected
         if (LoginForm.proxyChoice.isSelected(0)) {
            String path = url.substring(url.indexOf("/", 7) + 1, url.length());
            connection = (HttpConnection)Connector.open(LoginForm.proxyUrl + "/" + path);
         } else {
            connection = (HttpConnection)Connector.open(url);
         }

         connection.setRequestProperty("X-Online-Host", url.substring(7, url.indexOf("/", 7)));

         int contentLength;
         try {
            // A missing or non-numeric Content-Length yields the three-byte status "400" instead
            // of data.
            contentLength = Integer.parseInt(connection.getHeaderField("Content-Length"));
         } catch (Exception e) {
            return "400".getBytes();
         }

         // Requires 20000 bytes of headroom beyond the body; for example a 50000-byte body needs
         // more than 70000 bytes free, otherwise "401" is returned.
         if (contentLength + 20000L > Runtime.getRuntime().freeMemory()) {
            return "401".getBytes();
         }

         if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
            throw new Exception("invalid response");
         }

         stream = connection.openDataInputStream();
         byte[] data;
         if (contentLength > 0) {
            data = new byte[contentLength];
            stream.readFully(data);
         } else {
            int count = 0;
            int capacity = 1024;
            data = new byte[1024];

            int read;
            while((read = stream.read()) != -1) {
               data[count] = (byte)read;
               ++count;
               if (count == capacity) {
                  byte[] grown;
                  System.arraycopy(data, 0, grown = new byte[capacity += 1024], 0, count);
                  data = grown;
                  System.gc();
               }
            }
         }

         return data;
      } catch (Exception e) {
         // Only the non-200 status escapes to the caller as an exception; every other failure
         // becomes null.
         if ("invalid response".equals(e.getMessage())) {
            throw new Exception("invalid response");
         }

         return null;
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (Exception e) {
            }
         }

         if (connection != null) {
            try {
               connection.close();
            } catch (Exception e) {
            }
         }

      }
   }
}
