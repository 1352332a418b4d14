package pica;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows one conversation. session.scrollOffset is the vertical scroll offset: 0 at the top and
 * negative once scrolled down.
 */
public final class MessageCanvas extends Canvas implements CommandListener {

  public int marginLeft = 5;

  public int marginTop = 20;

  public int textWidth = Pica.screenWidth - 12 - marginLeft;

  public int viewHeight = Pica.screenHeight - 18;

  public Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);

  public Command sendCommand = new Command("\u53d1\u6d88\u606f", Command.SCREEN, 1);

  public Vector messages;

  public ListEntry session;

  public String title;

  private static int totalHeight;

  public static int scrollThumbHeight;

  public static int scrollThumbOffset;

  public MessageCanvas(ListEntry item) {
    addCommand(backCommand);
    addCommand(sendCommand);
    setCommandListener(this);
    session = item;
    messages = loadConversation(item.key);
  }

  /**
   * Measures the content without drawing (null Graphics, draw false) and scrolls to the end. For
   * example, 300 px of content in a 200 px viewport gives scrollOffset -100.
   */
  public final void scrollToBottom() {
    session.scrollOffset = 0;

    int offset;
    if ((offset = drawMessages(null, marginLeft, marginLeft + textWidth, marginTop, marginTop
    	+ viewHeight, session.scrollOffset, messages, Pica.font, false)) > viewHeight) {
      session.scrollOffset = viewHeight - offset;
    }
  }

  public final void paint(Graphics graphics) {
    System.gc();
    graphics.setColor(0xFFFFFF);
    graphics.setFont(Pica.font);
    graphics.fillRect(0, 0, Pica.screenWidth, Pica.screenHeight);
    graphics.setColor(0);
    // Content is drawn in coordinates shifted by scrollOffset. The shift is undone before the scroll
    // bar and title, so those stay fixed on screen; the title band is painted after the content and
    // covers anything scrolled under it.
    graphics.translate(0, session.scrollOffset);
    // totalHeight is stored here on each paint, and keyPressed relies on it for its lower scroll
    // limit.
    totalHeight = drawMessages(graphics, marginLeft, marginLeft + textWidth, marginTop, marginTop
    	+ viewHeight, session.scrollOffset, messages, Pica.font, true);
    graphics.translate(0, -session.scrollOffset);
    if (totalHeight > viewHeight) {
      // -scrollOffset is the distance scrolled from the top and is never negative.
      drawScrollBar(graphics, Pica.screenWidth - 11, 29, 10, Pica.screenHeight - 18 - 22, totalHeight, -session.scrollOffset, viewHeight);
      drawScrollButtons(graphics);
    }

    for (int n = 0; n * Pica.titleImage.getWidth() < Pica.screenWidth; n++) {
      graphics.drawImage(Pica.titleImage, n * Pica.titleImage.getWidth(), 0, Pica.anchorFlags);
    }

    graphics.setColor(0);
    if (session.style == 1) {
      Pica.drawClippedImage(graphics, MessageItem.marginX, 2, Pica.stateImage, 14, 0, 14, 14);
    } else {
      Pica.drawClippedImage(graphics, MessageItem.marginX, 2, Pica.stateImage, session.iconIndex * 14, 0, 14, 14);
    }

    title = TabCanvas.truncateText(session.label, TabCanvas.ALIGN_START);
    // Centres the title in the 18 px band. For example, a 12 px font gives y = 3.
    graphics.drawString(title, MessageItem.marginX + 14 + 5, (18 - Pica.font.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
    if (messages == null || messages.size() == 0) {
      String tip = "\u6309\u201c\u53d1\u6d88\u606f\u201d\u8f93\u5165\u6d88\u606f";
      graphics.setColor(0);
      graphics.drawString(tip, Pica.screenWidth / 2, marginTop + 5, Graphics.TOP | Graphics.HCENTER);
    }
  }

  public final void keyPressed(int keyCode) {
    int gameAction;
    // UP moves 20 px toward the top and clamps at 0.
    if ((gameAction = getGameAction(keyCode)) == Canvas.UP) {
      if (session.scrollOffset == 0) {
	    return;
      }
      session.scrollOffset += 20;
      if (session.scrollOffset > 0) {
        session.scrollOffset = 0;
      }
      repaint();
      return;
    }
    // DOWN only applies when the content is taller than the viewport. The lowest offset is
    // viewHeight - totalHeight. With 300 px of content in 200 px, -90 steps to -110 and is
    // clamped to -100.
    if (gameAction == Canvas.DOWN && totalHeight > viewHeight) {
      if (session.scrollOffset == viewHeight - totalHeight) {
        return;
      }
      session.scrollOffset -= 20;
      if ((totalHeight + session.scrollOffset) < viewHeight) {
        session.scrollOffset = viewHeight - totalHeight;
      }
      repaint();
      return;
    }

    if (gameAction == Canvas.FIRE) {
      sendMessage();
    }
  }

  /**
   * 绘制消息内容
   *
   * @param g Graphics 上下文
   * @param left int 左边界
   * @param right int 右边界
   * @param top int 上边界
   * @param bottom int 下边界
   * @param verticalOffset int 垂直偏移
   * @param messages Vector 消息列表
   * @param font Font 字体
   * @param draw boolean 是否实际绘制
   * @return int 绘制内容的总高度
   */
  private int drawMessages(Graphics g, int left, int right, int top, int bottom, int verticalOffset, Vector messages, Font font, boolean draw) {
    // A null conversation measures 0 px high.
    if (messages == null) {
      return 0;
    }

    int startTop = top;
    int clip_x = 0, clip_y = 0, clip_width = 0, clip_height = 0;
    if (g != null) {
      clip_x = g.getClipX();
      clip_y = g.getClipY();
      clip_width = g.getClipWidth();
      clip_height = g.getClipHeight();
      // The clip is given in shifted coordinates. Subtracting the offset maps it back onto the
      // fixed screen area: with offset -100 and top 20, clip y is 120, which is 20 on screen.
      g.setClip(left, top - verticalOffset, right - left, bottom - top);
    }

    int cursorX = left;
    int fontHeight = font.getHeight();
    // A line is at least 14 px tall, the size of an icon cell.
    int lineHeight = (14 > fontHeight ? 14 : fontHeight + 1);

    Object element = null;
    Vector line, segments;

    for (int i = 0; i < messages.size(); i++) {
      line = (Vector) messages.elementAt(i);
      for (int j = 0; j < line.size(); j++) {
        if ((element = line.elementAt(j)).equals("")) {
          continue;
        }
        // A Byte entry is an index into the 14 px icon strip. It wraps to a new line when it would
        // reach the right edge.
        if (element instanceof Byte) {
          byte icon = ((Byte) element).byteValue();
          if (cursorX + 14 >= right) {
            cursorX = left;
            top += lineHeight;
          }
          // Off-screen lines are not drawn, but the layout still advances. Measuring and drawing
          // therefore always return the same height.
          if (draw && top - startTop + verticalOffset <= viewHeight && top - startTop + verticalOffset >= 0) {
            Pica.drawClippedImage(g, cursorX, top, Pica.emotionImage, icon * 14, 0, 14, 14);
          }
          cursorX += 14;
        } else {
          // Each StringBuffer in a segment vector occupies its own line. The first one moves to a
          // new line if it does not fit after the current cursor.
          segments = (Vector) element;
          int lineX = cursorX;
          int lineTop = top;
          for (int k = 0; k < segments.size(); k++) {
            if (k == 0) {
              if (lineX + font.stringWidth(((StringBuffer) segments.elementAt(k)).toString()) > right) {
                lineTop += lineHeight;
                cursorX = lineX = left;
                if (g != null && draw && lineTop - startTop + verticalOffset <= viewHeight && lineTop - startTop + verticalOffset >= 0) {
                  g.drawString(((StringBuffer) segments.elementAt(k)).toString(), lineX, lineTop, Graphics.TOP | Graphics.LEFT);
                }
              } else {
                if (g != null && draw && lineTop - startTop + verticalOffset <= viewHeight && lineTop - startTop + verticalOffset >= 0) {
                  g.drawString(((StringBuffer) segments.elementAt(k)).toString(), lineX, lineTop, Graphics.TOP | Graphics.LEFT);
                }
                // With more than one segment, the following segments start at the left edge.
                if (segments.size() != 1) {
                  cursorX = lineX = left;
                }
              }
            } else if (g != null && draw && lineTop - startTop + verticalOffset <= viewHeight && lineTop - startTop + verticalOffset >= 0) {
              g.drawString(((StringBuffer) segments.elementAt(k)).toString(), cursorX, lineTop, Graphics.TOP | Graphics.LEFT);
            }
            lineTop += lineHeight;
          }
          // The next element continues after the last segment. For a single segment that is from
          // where it started; otherwise it is from the left edge.
          if (segments.size() == 1) {
            cursorX = lineX + font.stringWidth(((StringBuffer) segments.lastElement()).toString());
          } else {
              cursorX = left + font.stringWidth(((StringBuffer) segments.lastElement()).toString());
          }
          // lineTop has already moved one line past the last segment, so step back to the line
          // that was used.
          top = lineTop - lineHeight;
        }
      }
      // Each message starts on a fresh line.
      cursorX = left;
      top += lineHeight;
    }

    // element holds the last element visited. When it is non-empty, one more line height is added to
    // the total.
    if (element != null && !element.equals("")) {
      top += lineHeight;
    }
    if (g != null) {
      g.setClip(clip_x, clip_y, clip_width, clip_height);
    }
    // Returns the content height in pixels, whether or not anything was drawn.
    return top - startTop;
  }

  /**
   * 绘制滚动条
   *
   * @param g Graphics 上下文
   * @param x int 左坐标
   * @param y int 上坐标
   * @param w int 宽度
   * @param h int 高度
   * @param totalHeight int 总高度
   * @param offset int 当前偏移
   * @param visibleHeight int 可见高度
   */
  private static void drawScrollBar(Graphics g, int x, int y, int w, int h, int totalHeight, int offset, int visibleHeight) {
    g.setColor(0xEDF0F9);
    g.fillRect(x, y, w, h);
    if (visibleHeight < totalHeight) {
      // Thumb position and size are proportional. For example, h 100, total 400, visible 200 and
      // offset 100 give a thumb at 25 that is 50 high.
      scrollThumbOffset = offset * h / totalHeight;
      scrollThumbHeight = visibleHeight * h / totalHeight;
      g.setColor(0xE2E9F6);
      g.fillRect(x, y + scrollThumbOffset, w, scrollThumbHeight);
      g.setColor(0x5B68B1);
      g.drawRect(x, y + scrollThumbOffset, w, scrollThumbHeight);
    }
  }

  /**
   * 命令响应事件
   *
   * @param command Command 被触发的命令
   * @param displayable Displayable 当前显示组件
   */
  public final void commandAction(Command command, Displayable displayable) {
    System.gc();
    if (command == backCommand) {
      Pica.messageCanvas = null;
      Pica.display.setCurrent(Pica.tabCanvas);
      // Leaving the conversation clears session.unread.
      if (session.unread) {
        session.unread = false;
      }
      return;
    }
    if (command == sendCommand) {
      sendMessage();
    }
  }

  /**
   * 发送消息
   */
  private void sendMessage() {
    // Sending is refused with a 3-second notice when iconIndex is 7 or Pica.presence is 9.
    if (session.iconIndex == 7) {
      Pica.showInfoAlert("\u8be5\u8054\u7cfb\u4eba\u6ca1\u6709\u8054\u673a\uff0c\u60a8\u65e0\u6cd5\u5411\u5176\u53d1\u9001\u6d88\u606f", 3000, this);
      return;
    }
    if (Pica.presence == 9) {
      Pica.showInfoAlert("\u5728\u8131\u673a\u72b6\u6001\u4e0b\u4e0d\u80fd\u53d1\u9001\u4fe1\u606f", 3000, Pica.tabCanvas);
      return;
    }
    String composeTitle = new StringBuffer("\u53d1\u7ed9\uff1a").append(session.label).toString();
    // The compose box returns to this canvas.
    Pica.display.setCurrent(new MessageComposeBox(composeTitle, session.key, null, this, session));
  }

  /**
   * 加载与指定联系人的对话消息
   *
   * @param contactKey String 联系人key
   * @return Vector 消息向量，若无消息则返回null
   */
  public static Vector loadConversation(String contactKey) {
    // Sender matching is by substring, so the key matches any sender that contains it. Messages of
    // type 1 are collected without being marked read. Returns null when nothing matches or on any
    // exception, and drawMessages treats null as empty.
    try {
      Vector conversationMessages = new Vector();
      for (int i = 0; i < Pica.messageLog.size(); i++) {
        ChatMessage chatMessage;
        if ((chatMessage = Pica.messageLog.get(i)) != null && chatMessage.type == 1) {
          if (chatMessage.sender.indexOf(contactKey) >= 0) {
            conversationMessages.addElement(chatMessage.lines);
          }
        } else if (chatMessage != null && chatMessage.sender.indexOf(contactKey) >= 0) {
          conversationMessages.addElement(chatMessage.lines);
          Pica.messageLog.releaseItem(chatMessage);
        }
      }
      if (conversationMessages.size() == 0) {
        return null;
      }
      return conversationMessages;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * 绘制滚动按钮
   *
   * @param g Graphics 上下文
   */
  private static void drawScrollButtons(Graphics g) {
  	g.drawImage(Pica.upIcon, Pica.screenWidth - 11, 18, Graphics.LEFT | Graphics.TOP);
    g.drawImage(Pica.downIcon, Pica.screenWidth - 11, Pica.screenHeight - 11, Graphics.LEFT | Graphics.TOP);
  }
}
