import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

//相当于主窗口的类
public class Pica extends MIDlet {
    /**
     * Screen size is copied from the splash canvas in the constructor; EmoticonPicker and
     * ChatMessage read it when they are created, so it must be set before either is built.
     */
    public static int screenWidth;//屏幕宽
    public static int screenHeight;//屏幕高
    public static ItemCacheList chatManager;
    public static MessageCanvas settingsStore;
    public static ConnectionManager connectThread;
    public static ConnectionThread session;
    public static String pendingMessage = null;
    public static Display display;//一个显示类的的实例
    public static LoginForm mainScreen;
    public static ProgressCanvas connectionState;
    private static SplashCanvas canvas;
    public static MainCanvas preferences;
    public static ContactListScreen contactRoster;
    public static int lineHeight;
    public static Font font;//字体
    public static int fontHeight;
    public static Image[] animFrames=new Image[8];
    public static Image logoImage;//图标
    public static Image downArrow;
    public static Image upArrow;
    public static Image stateIcons;
    public static Image emotionIcons;
    public static Image titleImage;
    public static Image signImage;
    public static byte signStyle=4;
    public static boolean loggedIn=false;
    public static boolean exiting=false;
    public static Pica instance;//自身类的一个引用
    private static boolean paused=false;
    public static String useProxy;
    public static String userName="";
    public static String userPhone="";
    public static boolean connected=false;
    public static Vector messages;
    public static byte userStatus=1;
    public static int listGap=10;
    public static boolean busy=false;
    public static boolean notifying=false;
    public static int maxLength=50;
    public static boolean dirty=false;
    public static boolean loading=false;
    public static int anchorFlags=Graphics.TOP|Graphics.LEFT;
    public Pica(){
            instance=this;
        display=Display.getDisplay(this);
        useProxy=getAppProperty("Use-Proxy");
        try{
            font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
            fontHeight=font.getHeight();
            // Fonts shorter than 14 px get a fixed 18 px row; taller ones get font height plus 4
            // (a 16 px font gives 20). If the font lookup throws, rows fall back to 14 px.
            lineHeight=(fontHeight<14)?18:fontHeight+4;
            //判断行高
        }catch (Exception e) {lineHeight = 14;}
        mainScreen = new LoginForm();//初始登陆页面
        canvas = new SplashCanvas();//初始化画布对象canvas
        // The splash canvas is created first so its size can be read before anything is laid out.
        screenWidth = canvas.getWidth();//取画布宽
        screenHeight = canvas.getHeight();//取画布高
        loadImages();//载入各种图标
         // signImage is a strip of 29x29 frames. Frame i is cut out by drawing the strip shifted
         // left by i*29 (frame 3 starts at x=87), then copying it to an immutable image.
         Image[] SignImages = new Image[8];
         for (int i1 = 0; i1 < SignImages.length; i1++)
         {
            Image frame = Image.createImage(29, 29);
            Graphics frameGraphics = frame.getGraphics();
            frameGraphics.drawImage(signImage, -i1 * 29, 0, anchorFlags);
            animFrames[i1] = Image.createImage(frame);
            frame = null;
         }
    }
    /**
     * Returns null when the resource cannot be loaded; callers get no exception.
     */
    public static Image loadImage(String path){//创建一个Image实例
        Image img = null;
        try{ img = Image.createImage(path); }catch (Exception e) { }
        return img;
    }
    private void loadImages(){//载入各种图标
        signImage = loadImage("/sign.png");
        logoImage = loadImage("/MSNlogo.png");
        stateIcons = loadImage("/state.png");
        emotionIcons = loadImage("/emotion.png");
        titleImage = loadImage("/title.png");
        upArrow = loadImage("/up.png");
        downArrow = loadImage("/down.png"); }
    /**
     * The runtime calls startApp again after pauseApp, so a resume only clears the flag and leaves
     * the current screen alone instead of showing the splash again.
     */
    public final void startApp() throws MIDletStateChangeException{//开始程序
        if (Pica.paused){
            paused=false;
            return;
        }
        display.setCurrent(canvas);
        canvas.start3();
            }
    /**
     * Polls at most 300 times at 30 ms (about 9 seconds) until connectThread is null or its state
     * is -1. session.aborted is set in finally whether or not the wait timed out, so session must
     * be non-null.
     */
    public static void waitForThread(){//等待连接线程结束
        try{
            for (int i1=0;((connectThread!=null)&&(i1<300)&&(connectThread.state!=-1));i1++)
            {
                Thread.yield();//方法告知当前线程对象给其他线程以执行权限
                Thread.sleep(30L);//线程休眠
            }
        }catch (Exception e){}
        finally{
            session.aborted=true;
        }
        }
    /**
     * Order matters: cancel the progress screen, disconnect, wait only while still connected, then
     * notifyDestroyed. Errors in the first part are swallowed so notifyDestroyed still runs.
     */
    public static void exitApp(){//退出程序
        try{
            if (Pica.connectionState!=null){
                Pica.connectionState.cancelled=true;
            }
            if (Pica.session!=null){
                Pica.session.disconnect(true);
                if (Pica.session.connected){
                    waitForThread();
                }
            }
        }
        catch (Exception e){}
        try
        {
            instance.notifyDestroyed();
            return;
        }catch (Exception ex) {return;}
    }
    public static void showMainScreen()
    {
        display.setCurrent(mainScreen);
        mainScreen.autoLogin();
        // The splash canvas is dropped once the login screen is shown, so the image memory can be
        // reclaimed.
        canvas = null;
    }
    public static void logout(boolean cancelled)
    {
        // Any exception here ends logout quietly, and the steps after it do not run.
        try
        {
            pendingMessage = null;//设置全局变量pendingMessage为空
            connectionState.cancelled = cancelled;//设置是否取消连接
            if (session != null)
            {
                session.disconnect(true);//判断session是否存在，如果存在就取消
            }
            releaseResources();//调用方法releaseResources();
            return;
        }catch (Exception e) {return;}
    }
    /**
     * Each roster entry is cast to Buddy; its details list is cleared before the roster itself.
     * References are then nulled so the lists can be collected.
     */
    public static void releaseResources()
    {
        if (contactRoster != null)//判断变量contactRoster是否为null
        {
            for (int i1 = 0; i1 < contactRoster.size(); i1++)//利用循环遍历变量i，次数为contactRoster的长度
            {
                Buddy buddy = (Buddy)contactRoster.getItem(i1);//把contactRoster的第i个节点传递给buddy
                buddy.details.clearItems();
            }
            contactRoster.clearItems();
            contactRoster = null;
        }
        if (chatManager != null){
            chatManager.clear();
            chatManager = null;
        }
        if (messages != null)
        {
             messages.removeAllElements();
            messages = null;
        }
    }
    public final void pauseApp()
    {
        paused = true;
    }
    public final void destroyApp(boolean unconditional){}
     /**
      * Blocks the calling thread, checking every 100 ms, until the current screen is no longer an
      * Alert. An interrupt ends the wait early.
      */
     public static void waitForAlert()
    {
            while (display.getCurrent() instanceof Alert){
                try
                {
                    Thread.sleep(100L);
                }
                catch (Exception e)
                {
                    return;
                }
            }
    }
    public static void showDialog(String title, String text, Displayable returnTo)
    {
        try
        {
            AlertForm dialog = new AlertForm(title, text, returnTo);
            display.setCurrent(dialog);
            return;
        }
        catch (Exception e)
        {
        }
    }
    public static void showInfo(String text, int timeout, Displayable returnTo)
    {
        Alert alert=new Alert("提示", text, null, AlertType.INFO);
        alert.setTimeout(timeout);
        display.setCurrent(alert, returnTo);
    }
    public static void showError(String text, Displayable returnTo)
    {
        Alert alert=new Alert("错误", text, null, AlertType.ERROR);
        alert.setTimeout(3000);
        display.setCurrent(alert, returnTo);
    }

    /**
     * Draws the width x height region of image that starts at (srcX, srcY), placed at (x, y). It
     * narrows the clip and shifts the whole image, then restores the caller's clip. Because
     * clipRect intersects, the region never goes outside the old clip.
     */
    public static void drawImageClipped(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int width, int height)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, anchorFlags);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Returns false if any listed character appears; an empty string returns true.
     */
    public static boolean hasNoSpecialChars(String text)
    {
        char[] specialChars = { '!', '#', '$', '%', '^', '&', '*', '(', ')', '+', '=', '|', '[', '{', ']', '}', '?', '/', ',', '<', '>', '~', '`' };
        boolean result = true;
        for (int index = 0; index < specialChars.length; index++)
        {
            if (text.indexOf(specialChars[index]) >= 0)
            {
                result = false;
                break;
            }
        }
        return result;
    }
    /**
     * Only ASCII A-Z and a-z count; other letters return false.
     */
    public static boolean isLetter(char c){
        if (((c>='A')&&(c<='Z')||((c>='a')&&(c<='z'))))
        return true;
        else return false;
    }
    public static void showSubscribeNotice(){
        // A timeout of -2 is Alert.FOREVER, so the notice stays until the user dismisses it.
        showInfo(new StringBuffer().append("如需订购Windows Live Messenger服务，请您退出程序后，编辑短消息，发送内容:").append(session.mode).append("到号码").append(session.destHost).append("。").toString(),-2, mainScreen);
    }
    public static void showDownloadNotice(){
        showInfo("请您退出程序后，通过手机浏览器到http://mclient.msn.com.cn/wap下载，或者通过电脑到http://mclient.msn.com.cn/下载。",-2, mainScreen);
    }
}
