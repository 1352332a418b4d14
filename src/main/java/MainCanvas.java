/*
 * Draws the main screen and routes key presses and commands to the active list. paint clears the
 * screen to white, tiles the header image, draws the presence icon and nickname from Pica's shared
 * fields, and then lets the active list draw its rows. activeScreen is static, so all instances
 * share it, and only activateScreen sets it. Arrow, fire and the digits 1, 3, 7 and 9 move or fold
 * the list. Keys 0 and # change settings instead.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import pica.*;

/**
 * 主屏幕
 */
public final class MainCanvas extends Canvas implements CommandListener {
    //当前展现界面
    private static ScrollableList activeScreen;
    //页眉背景图的平铺数量
    public int tileCount = 0;

    //可转移的展示器串列
    public Vector screens = new Vector();

    // The contact list's command-set key, read before a move
    public int lastCommandSet;

    
    public MainCanvas() {

    }

    //当事件需要重画时快速绘制部件
    public final void paint(Graphics g) {
        System.gc();
        g.setFont(Pica.font);
        // Order matters here. The background fill resets the clip to the full screen, and the
        // header and list are then drawn over it.
        clearBackground(g);
        drawHeader(g);
        try {
            // Any exception from the list is discarded so the header still shows. This includes a
            // null activeScreen before activateScreen has run.
            activeScreen.drawItems(g);
        } catch (Exception e) {
        }

    }

    //启用展现界面
    public final void activateScreen() {
        // Only the first element of screens is used. A null element adds no commands and leaves
        // activeScreen null.
        ScrollableList screen = (ScrollableList)screens.elementAt(0);

        if (screen != null)
            screen.addCommands(Pica.tabCanvas);

        activeScreen = screen;
    }

    //返还用户名称（显示的）
    public static String truncateName(String name) {
        // Null or blank names give an empty string. Other names keep their first seven characters
        // untrimmed, so "  abcdefghij" becomes "  abcde".
        if (name == null || name.trim().length() == 0)
            return "";
        else
            return name.substring(0, name.length() > 7 ? 7 : name.length());
    }

    //绑定按键事件行为
    public final void keyPressed(int keyCode) {
    	//根据不同的游戏动作触发不同的显示效果
        switch (getGameAction(keyCode)) {
        // Each move records the command set, moves, lays the rows out, and only then compares.
        // switchCommands fires only when the set really changed, and gets the old and new values.
        case Canvas.UP:
            lastCommandSet = Pica.contactList.commandSet();

            activeScreen.selectPrevious();
            activeScreen.prepareLayout();

            if (lastCommandSet != Pica.contactList.commandSet())
            	activeScreen.switchCommands(Pica.tabCanvas, lastCommandSet,
            			Pica.contactList.commandSet());
            break;
        case Canvas.DOWN:
            lastCommandSet = Pica.contactList.commandSet();

            activeScreen.selectNext();
            activeScreen.prepareLayout();

            if (lastCommandSet != Pica.contactList.commandSet())
            	activeScreen.switchCommands(Pica.tabCanvas, lastCommandSet,
            			Pica.contactList.commandSet());
            break;
        case Canvas.FIRE:
        	activeScreen.activateSelected();
            break;
        }

        // This switch runs after the game-action switch on the same key code, so both can act on
        // one press.
        switch (keyCode) {
        case '1':
            //按’1‘
            lastCommandSet = Pica.contactList.commandSet();

            activeScreen.pageUp();
            activeScreen.prepareLayout();

            if (lastCommandSet != Pica.contactList.commandSet())
            	activeScreen.switchCommands(Pica.tabCanvas, lastCommandSet,
            			Pica.contactList.commandSet());
            break;
        case '3':
            //按’3‘
            lastCommandSet = Pica.contactList.commandSet();

            activeScreen.collapseAll();
            activeScreen.prepareLayout();

            if (lastCommandSet != Pica.contactList.commandSet())
            	activeScreen.switchCommands(Pica.tabCanvas, lastCommandSet,
            			Pica.contactList.commandSet());
            break;
        case '7':
            //按’7‘
            lastCommandSet = Pica.contactList.commandSet();

            activeScreen.pageDown();
            activeScreen.prepareLayout();

            if (lastCommandSet != Pica.contactList.commandSet())
            	activeScreen.switchCommands(Pica.tabCanvas, lastCommandSet,
            			Pica.contactList.commandSet());
            break;
        case '9':
            //按’9‘
            lastCommandSet = Pica.contactList.commandSet();

            activeScreen.expandAll();
            activeScreen.prepareLayout();

            if (lastCommandSet != Pica.contactList.commandSet())
            	activeScreen.switchCommands(Pica.tabCanvas, lastCommandSet,
            			Pica.contactList.commandSet());
            break;
        // Keys 0 and # change settings only, so they skip the command-set check.
        case '0':
            //按’0‘
            toggleConnectMode();
            break;
        case '#':
            //按’#‘
            toggleMessageSound();
            break;
        }

        // Every key triggers a repaint, whether it was handled or not.
        repaint();
    }

    // 命令事件监听
    public final void commandAction(Command command, Displayable screen) {

        // Commands are ignored until activateScreen has set a list, but the screen still repaints.
        if (activeScreen != null)
            activeScreen.onCommand(command);

        repaint();
    }

    //    绘制顶部页眉
    private void drawHeader(Graphics g) {
        try {
            // tileCount is the screen width divided by the image width, rounded up. A 176-pixel
            // screen and a 50-pixel image give 3, then 4 because 150 falls short of 176.
            tileCount = Pica.screenWidth / Pica.titleImage.getWidth();
            if (tileCount * Pica.titleImage.getWidth() != Pica.screenWidth)
                ++tileCount;
            for (int i = 0; i < tileCount; ++i)
                g.drawImage(Pica.titleImage, i * Pica.titleImage.getWidth(), 0,
                        Pica.anchorFlags);

            // Styles 4, 5, 6 and 9 pick neighbouring 14x14 cells at x 56, 70, 84 and 98 of
            // Pica.stateImage. Any other style draws no icon.
            if (Pica.presence == 4)
                Pica.drawClippedImage(g, 5, 2, Pica.stateImage, 56, 0, 14, 14);
            else if (Pica.presence == 5)
                Pica.drawClippedImage(g, 5, 2, Pica.stateImage, 70, 0, 14, 14);
            else if (Pica.presence == 6)
                Pica.drawClippedImage(g, 5, 2, Pica.stateImage, 84, 0, 14, 14);
            else if (Pica.presence == 9)
                Pica.drawClippedImage(g, 5, 2, Pica.stateImage, 98, 0, 14, 14);

            g.setColor(0x000000);
            // The shift applies after the subtraction, so y is (18 - fontHeight) / 2. A 12-pixel
            // font gives 3, which centres the text in the top 18 pixels.
            g.drawString(Pica.headerNickname, 24, 18 - Pica.fontHeight >> 1,
                    Pica.anchorFlags);

        } catch (Exception exception) {
        }
    }

    /**
    *
    * 清除所有内容，画出大面积背景
    *
    * @param g Graphics 图像
    */
    private static void clearBackground(Graphics g) {
        g.setColor(255, 255, 255);
        // Resetting the clip first lets the fill cover the whole screen, whatever clip the
        // previous drawing left.
        g.setClip(0, 0, Pica.screenWidth, Pica.screenHeight);
        g.fillRect(0, 0, Pica.screenWidth, Pica.screenHeight);
    }

    /**
    *
    * 切换网络连接模式
    *
    *
    */
    private void toggleConnectMode() {
        // Levels run 1, 2, 3 and then wrap, so level 3 becomes 4 and then 1.
        Pica.speedLevel++;
        if (Pica.speedLevel > 3) {
            Pica.speedLevel = 1;
        }
        String statusName = "";
        switch (Pica.speedLevel) {
        case 1:
            Pica.interval = 10;
            statusName = "快速模式";
            break;
        case 2:
            Pica.interval = 20;
            statusName = "普通模式";
            break;
        case 3:
            Pica.interval = 60;
            statusName = "省电模式";
            break;
        }
        // Pica.interval is shown to the user as the number of seconds between server connections.
        Pica.showDialog("提示", "连接模式已更改为" + statusName + "。\n每" + Pica.interval + "秒连接一次服务器。", this);
    }

    //    提示音
    private void toggleMessageSound() {
        // autoSignOn also decides whether receiveMessage plays a sound. The setting is saved
        // before the notice is shown.
        Pica.loginScreen.messageSoundEnabled = !Pica.loginScreen.messageSoundEnabled;
        Pica.loginScreen.saveSettings();
        // The alert text follows the value after the flip, and each alert stays up for 2000 ms.
        if (Pica.loginScreen.messageSoundEnabled) {
            Pica.showInfoAlert("已打开新信息提示音！", 2000, this);
        } else {
            Pica.showInfoAlert("已关闭新信息提示音！", 2000, this);
        }
    }
}
