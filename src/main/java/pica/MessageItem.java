package pica;

import javax.microedition.lcdui.Graphics;

public class MessageItem
{
  public static int marginX = 5;

  /**
   * The text column starts after a 14 px icon plus the margin, at x = 19.
   */
  public static int textLeft = 14 + marginX;

  public String command = null;
  public String path = null;
  public String data = null;

  public MessageItem()
  {
  }

  public MessageItem(String itemCommand, String itemPath, String itemData) {
    command = itemCommand;
    path = itemPath;
    data = itemData;
  }
  /**
   * Pica.stateImage is a strip of 14 px icons. A chatting item with unread messages uses x=14 and
   * any other chatting item x=0. Otherwise status 4, 5 or 6 uses x=56, 70 or 84, and any other
   * status draws nothing. y = offsetY - 7 centres the icon on offsetY.
   */
  public static void drawStatusIcon(int offsetY, byte status, Graphics g, ListEntry item){
    int x = textLeft;
    int y = offsetY - 7;
    if (item.chatting && item.unread){
        Pica.drawClippedImage(g, x, y, Pica.stateImage, 14, 0, 14, 14);
    } else
    if (item.chatting && !item.unread){
        Pica.drawClippedImage(g, x, y, Pica.stateImage, 0, 0, 14, 14);
    } else{
        switch (status){
        case 4:
          Pica.drawClippedImage(g, x, y, Pica.stateImage, 56, 0, 14, 14);
          break;
        case 5:
          Pica.drawClippedImage(g, x, y, Pica.stateImage, 70, 0, 14, 14);
          break;
        case 6:
          Pica.drawClippedImage(g, x, y, Pica.stateImage, 84, 0, 14, 14);
          break;
        default:
          break;
        }
    }
}
}
