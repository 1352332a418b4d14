package pica;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Pica extends MIDlet {
	
	public static int loadCount;
	
	public static int retryCount;

	public static int pendingTasks;

	public static ItemCacheList messageLog;

	public static Request taskQueue;

	public static LoginForm account;

	public static ChatStorage pageProtocol;

	public static Notifier notifier;
	
	public static SessionThread worker;

	public static String presenceShow = null;
	 
	public static Display display;

	/** Screen size, set by the splash screen before any list class loads. */
	public static int screenWidth;

	public static int screenHeight;
	
	public static LoginForm loginScreen;

	public static SplashCanvas progressScreen;
	
	public static MainScreen mainScreen;

	public static TabCanvas tabCanvas;

	public static ContactListScreen contactList;

	public static WebBrowser imageLoader;

	public static int rowHeight;

	public static Font font;

	public static int fontHeight;
	
	public static Image channelIcon;
	
	public static final byte FRAME_COUNT = 8; // 进度动画的帧数

	public static Image[] spinnerFrames = new Image[FRAME_COUNT];
	
	public static Image logoImage;

	public static Image stateImage;

	public static Image emotionImage;

	public static Image titleImage;

	public static Image signImage;

	public static Image upIcon;

	public static Image downIcon;

	public static byte presence = 4;
	
	public static boolean logoutSent = false;

	public static boolean logoutConfirmed = false;

	public static Pica instance;
	
	private static boolean paused = false;

	public static String nickname = "";

	public static String headerNickname = "";

	public static String chatNickname = "";
	
	public static boolean requestsAnswered = false;

	public static Vector pendingRequests;
	
	public static String proxyDefault;
	
	public static byte speedLevel = 4;

	public static int interval = 10;

	public static int[] delays = {
			10, 10,
			20, 20,
			40, 60,
			120, 180
	}; // 各种连接模式，一轮轮询时间
	
	public static boolean smsEnabled = false;// 发送信息是否开启
	
	public static boolean upgradeOffered = false;// 调度服务器提示有新版本
	
	public static boolean userCancelled = false;// 用户已取消登录或正在注销
	
	/**
	 * Entries are looked up by position elsewhere (for example 35, 98 and 214), so adding or
	 * removing an entry shifts every later index. Append new text at the end, and keep the
	 * repeated and "dd" entries as placeholders.
	 */
	public static String[] messages = {
		/* 0 主菜单常见 */
		"确定","取消","输入完整的电子邮件地址:","无效的电子邮件地址","您不能发送消息给自己","您不能将自己添加为联系人","无效的电子邮件地址","发给",

		/* 8 状态提示 */
		"该联系人没有联机，您无法向其发送消息","该联系人不在您的允许名单里，您无法向其发送消息","加载联系人错误，请稍后再试！","对方已在您的联系人名单中！","对方已在您的联系人名单中！","对方已在您的联系人名单中！","对方已在您的联系人名单中！","正在对话","联机","脱机","阻止","是否现在帮助您的账户（","网络连接中断，请稍后再试","为了您的账户安全，如果您的手机丢失或被盗，请通过计算机访问.NET Passport网站更改您的.NET Passport密码。",

		/* 22 登录界面常见 */
		"登录","登录帐户选择:","其他Email地址","输入用户名:","输入完整的Email地址:","请输入密码:","记住我的密码","自动为我登录","使用代理服务器","退出","关于","登录","版本：",
		
		/* 35 登录相关提示 */
		"提示","输入的帐号或者密码不能为空","无效的电子邮件地址。","最终用户许可条款","在本手机上使用Windows Live Messenger服务需要遵从移动Windows Live使用条款(http://mobile.msn.com.cn/mobileclient/tou/)和MSN隐私声明(http://privacy.msn.com)，在您继续使用Windows Live Messenger前请通过PC访问上述网站阅读相关条款。选择\"我接受\"表明您已经完全阅读移动Windows Live使用条款和MSN隐私声明，并接受移动Windows Live使用条款。","我接受","我拒绝","选择操作","检测到新版本，是否立刻升级？","提示信息","无效的电子邮件地址。","特别提示:","快速模式","普通模式","省电模式","连接模式已更改为","每","秒连接一次服务器。","已打开新信息提示音！","已关闭新信息提示音！",

		/* 55 联系人阻止相关 */
		"阻止","取消阻止","添加联系人","删除联系人","删除并阻止联系人","注销","正在登录...","正在阻止...","正在取消阻止...","正在添加联系人...","正在删除联系人...","正在删除并阻止联系人...","正在注销...","正在改变设置...","正在退出...",

		/* 70 其他提示 */
		"登录超时，请稍后再试。","对不起，您的操作未能完成，请稍后再试。","注销成功","您已经在别处登录...","状态改变成功","微笑","大笑","眨眼睛","惊讶","吐舌笑脸","热烈的笑脸","生气","困惑","尴尬","悲伤","返回","发送","插入图释","插入短语","请输入信息","对不起，您的信息未能发送成功","发消息","对话:","按\"发消息\"输入消息内容","在脱机状态下不能发送信息","发给：","如果阻止此联系人，对方将无法发送消息给您，也看不到您的状态。是否阻止此联系人？","如果取消阻止此联系人，对方将可以看到您的状态并发送消息给您。是否取消阻止此联系人？","错误","由于网络问题连接中断，请重新登录","个人资料修改成功","验证请求","删除并阻止联系人成功","删除联系人成功","取消阻止成功","阻止联系人成功","添加联系人成功","是","否",

		/* 109 个人设置 */
		"个人设置","键入让其他人看到的您的名称","联系人登录时发出声音","收到消息时发出声音",

		/* 113 状态根目录 */
		"我的状态","当前状态:","联机","忙碌","离开","显示为脱机","插入短语","请回电话。","正在开会，请稍后再打。","我现在不方便，稍后打给你。","你到哪了？","我现在出发。","我已到达。","老地方见。","我很快就到，请稍等一会儿。","你是谁啊?",

		/* 129 */
		"快速入门：","1.快速查找联系人：在联系人页面上下拖动卷滚条可以快速查找联系人；","2.开始对话：光标移动到联机的联系人上，点\"发消息\"。正在对话的联系人将显示在\"正在对话\"组中；","3.结束对话：光标移动到\"正在对话\"组中的联系人，在菜单中选\"结束对话\"；","4.打开正在进行的对话：光标移动到\"正在对话\"组中的联系人，按确定键；","3.发送即时消息：在对话窗口\"发消息\"输入您想发送的信息，点\"返回\"可以回到联系人页面；","发送消息给...","帮助","开始对话","结束对话","详细资料","发送消息给:","结束所有对话并且注销?","如果阻止此人，他/她将无法与您进行联机对话，也看不到您的联机状态。","删除此人将会将其从您的联系人名单中移除。但并不能阻止他/她可以看到您的联机状态或向您发生消息","我还想阻止此人","您是否删除该联系人？","电子邮件地址：","显示名：","状态：","结束所有对话并且退出Windows Live Messenger吗？","你确定要退出Windows Live Messenger吗?","在脱机状态下不能发送消息","）订购移动Windows Live Messenger服务？","4.更改个人设置：在菜单中选\"个人设置\"可以更改您的显示名。","dd","您不能刪除自己","您不能给自己发送信息","您不能阻止自己","您不能取消阻止自己","dd","已将您加入他的联系人列表，您是否同意他/她看到您的状态并与您进行联机对话？","dd","dd","dd","dd","dd","dd","再见！下次再聊！","service@hotline.example","汇聚您的网络世界","取消登录...","客服电话：","如需订购Windows Live Messenger服务，请您退出程序后，编辑短消息，发送内容","到号码","dd","哭泣的脸","失望","魔鬼","天使","红心","破碎的心","电子邮件","红唇","照相机","咖啡","左侧拥抱","右侧拥抱","男孩","女孩","是否打开网页:","语音信息","下载地址:","附件:","咬牙切齿","频道说明","正在查询，请稍候...","频道","dd","智能模式","网络连接已更改为智能连接模式。","是否拨打电话:","自动发送短信失败，请您退出程序后发送短信","后退","主页","刷新","请稍候...","写信息","点击拨打电话","点击发送短消息","点击进入","无法显示页面！请尝试后退或返回首页！","编辑短信","提示","请您退出程序后编辑发送短信到号码","操作未能完成，请退出程序后在手机浏览器输入网址：","操作未能完成，请退出程序后拨打电话："
	};

	public static boolean alertShown = false; 
	
	public static boolean updateAvailable = false;
	
	public static boolean smsSupported = true;

	public static AdLoader chatTimer = null;
	
	public static Timer heartbeatTimer = null;

	public static ListPage chatWindow;

	public static TrackListScreen serviceList;

	public static WebBrowser contentBrowser;

	public static int maxRetries = 4;

	public static Image arrowIcon;

	public static Image pageIndexIcon;

	public static int visibleRows = 5;

	public static Timer refreshTimer = null;

	public static Image menuIcon;

	public static Image selectIcon;

	public static int alertCount = 0;
	
	public static int loginAttempts = 0;
	
	public static int errorCount = 0;
	
	public static Vector history;
	
	public static String pendingTarget = null;
	
	public static boolean connecting = false;
	
	public static String serverAddress = "203.0.113.10:4296";
	public static String defaultPort = "300";
	
	public static boolean reconnecting = false;
	
	public static long lastActivityTime = 0;

	public static MessageCanvas messageCanvas; // the open chat canvas of the older contact list (chatWindow holds the chat page)
	public static Image loginAdImage; // login-progress ad image, kept in RMS "loginad"
	public static Image dialogImage; // image shown on the empty-credentials dialog; no source, stays null
	public static int soundOption, vibrateOption, themeOption; // stored in the account's RMS record
	public static boolean sessionReady; // cleared at each login start
	public static boolean retrying; // cleared when an operation times out on the progress screen
	public static String uploadServer; // host:port from the dispatch reply's zwp=
	public static boolean adsEnabled; // dispatch ad=1
	public static String adServer; // ad host:port, the suite setting Ad-Host; without it no ads are requested
	public static boolean adRefresh; // roster-footer ads are re-requested every adInterval s
	public static String adInterval; // dispatch ad_interval=, seconds
	public static long lastAdTime; // time of the last ad request
	public static String chatHeaderAdId = "", loginAdId = "", rosterFooterAdId = ""; // ids of the ads held (SessionThread.requestAds)
	public static Image footerAdImage; // roster-footer ad image
	public static boolean footerAdLoaded; // a roster-footer ad was loaded
	public static long footerAdLoadedAt; // when it was loaded
	public static int rosterLimit = 50; // roster limit sent as <xroster>
	public static void showSubscribeNotice() { // 003 Pica
		// A timeout of -2 is Alert.FOREVER, so the notice stays until the user dismisses it.
		showInfoAlert(new StringBuffer().append("如需订购Windows Live Messenger服务，请您退出程序后，编辑短消息，发送内容:").append(worker.mode).append("到号码").append(worker.destination).append("。").toString(), -2, loginScreen);
	}
	public static void showDownloadNotice() {
		showInfoAlert("请您退出程序后，通过手机浏览器到http://mclient.msn.com.cn/wap下载，或者通过电脑到http://mclient.msn.com.cn/下载。", Alert.FOREVER, loginScreen);
	}
	public static Timer scrollTimer; // marquee timer of the service list
	public static String clientId = ""; // client id closing the ZWP page-request header
	public static int arrowOffset = 0; // y of the drop-down arrow inside arrowIcon
	public static IconDrawer blinkItem; // contact row whose long name scrolls; ScrollTask moves its textX
	public static Timer blinkTimer; // timer running that ScrollTask (the service list has its own scrollTimer)
	public static boolean contactSignedIn = false; // a contact came online, play the sign-in sound
	public static int anchorFlags = Graphics.TOP | Graphics.LEFT;
	public static boolean tabsEnabled; // tabs 1/2 shown, LEFT/RIGHT switch tabs
	public static Image tabImage; // tab icon strip, 28-px cells
	public static boolean manualRefresh; // poll interval fixed by key 0
	public static boolean refreshReset; // poll back-off restarts at delays[0]
	public static IconDrawer scrollingEntry; // service entry whose title scrolls (an IconDrawer, so the rows of every list copy fit)
	public static javax.microedition.media.Player player; // message sound
	public static EmoticonPicker emoticonPicker; // open emoticon picker
	public static SymbolMenu symbolMenu; // open phrase list
	public static PinyinIme inputHelper; // T9 Pinyin input method of the latest text editor, made with it
	public static Vector chatQueue; // chat-header ad items (Updater), rotated per chat
	public static int sortMode; // copy of Updater.currentMode
	public static int chatScrollX; // x of the scrolling chat-header text
	
	/**
	 * app的构造方法
	 */
	public Pica() {
		// Set first so getInstance works for code reached from this constructor.
		instance = this;
		display = Display.getDisplay(this);
		try {
			// SMS counts as supported only when the SMSC property is present and reading it does
			// not throw.
			final String smsc = System.getProperty("wireless.messaging.sms.smsc");
			if (smsc == null) {
				smsSupported = false;
			} 
		} catch (Exception e) {
			smsSupported = false;
		}

		proxyDefault = "NO";
		// The addresses of the proxy, the dispatch server and the ad server are settings of the suite (JAD or
		// manifest attributes) where they are given.
		if (getAppProperty("Proxy-Url") != null) {
			LoginForm.proxyUrl = getAppProperty("Proxy-Url");
		}
		if (getAppProperty("Dispatch-Host") != null) {
			LoginForm.dispatchHost = getAppProperty("Dispatch-Host");
		}
		if (getAppProperty("Ad-Host") != null) {
			adServer = getAppProperty("Ad-Host");
		}
		
		try {
			font = Font.getDefaultFont();
			fontHeight = font.getHeight();
			// Rows are at least 28 px high. Fonts of 24 px or more get 4 px of padding, so a 26 px
			// font gives 30. Both branches give 28 at 24 px.
			if (fontHeight < 24) {
				rowHeight = 28;
			} else {
				rowHeight = fontHeight + 4;
			}
		} catch (Exception e) {
			// If the default font cannot be read, 24 is the fallback.
			rowHeight = 24;
		}

		loginScreen = new LoginForm();
		mainScreen = new MainScreen();
		//加载图片
		loadImages();

		// Cuts the horizontal strip in sign.png into STATE_MAX frames of 42x42. Frame i is drawn
		// at x = -i*42, so frame 3 shows strip columns 126 to 167. The strip must load, because a
		// null signImage makes drawImage throw here.
		for (int i = 0; i < FRAME_COUNT; i++) {
			Image image = Image.createImage(42, 42);
			Graphics graphics = image.getGraphics();
			graphics.drawImage(signImage, -i * 42, 0, Graphics.LEFT | Graphics.TOP);
			spinnerFrames[i] = Image.createImage(image);
		}
	}
	
	
	/**
	 * 加载图片 
	 * @param name 路径
	 */
	public static Image loadImage(String name) {
		// Returns null when the resource is missing or cannot be decoded, and callers get no
		// exception.
		Image image = null;
		try {
			image = Image.createImage(name);
		} catch (Exception e) {
		
		}
		return image;
	}
	
	
	
	
	private void loadImages() {
		signImage = loadImage("/icon/big-icon/sign.png");
		logoImage = loadImage("/icon/big-icon/MSNlogo.png");
		stateImage = loadImage("/icon/big-icon/state.png");
		emotionImage = loadImage("/icon/big-icon/emotion.png");
		titleImage = loadImage("/icon/big-icon/title.png");
		upIcon = loadImage("/icon/big-icon/up.png");
		downIcon = loadImage("/icon/big-icon/down.png");
		arrowIcon = loadImage("/icon/big-icon/arrow.png");
		channelIcon = loadImage("/icon/big-icon/channel.png");
		pageIndexIcon = loadImage("/icon/big-icon/pageIndex.png");
		tabImage = loadImage("/icon/big-icon/tab.png");
	}
	
	/**
	 * The platform calls startApp again on resume. The paused flag keeps a resume from re-showing
	 * the main screen over the current one.
	 */
	public final void startApp() throws MIDletStateChangeException {
		if (paused) {
			paused = false;
		} else {
			display.setCurrent(mainScreen);
			mainScreen.show();
		}
	}
	
	
	public static void waitForThread() {
		try {
			// Waits at most 300 rounds of 30 ms (about 9 s) for notifier.state to reach -1. A null
			// notifier skips the wait entirely. The finally block always marks worker stopped, so
			// worker must be non-null here.
			for (int i = 0; (notifier != null) && (i < 300); i++) {
				if (notifier.state == -1) break;
				Thread.yield();
				Thread.sleep(30L);
			}
		} catch (Exception e) {
		}finally{
			worker.aborted = true;
		}
	}
	
	
	/**
	 * Marks the login as logged out before closing the worker. It waits only if the close left the
	 * worker closing. notifyDestroyed runs even if the shutdown steps above fail.
	 */
	public static void exitApp() {
		try {
			if (progressScreen != null) {
				progressScreen.loggedOut = true; 
			}
			
			if (worker != null) {
				worker.finishSession(true);
				if (worker.stopping) waitForThread();
			}
		} catch (Exception e) {
		}

		try {
			instance.notifyDestroyed();
		} catch (Exception e) {
		}
	}
	

	/**
	 * 显示登录界面
	 */
	public static void showLoginScreen() {
		display.setCurrent(loginScreen);
		loginScreen.autoLogin();
		if (mainScreen != null) {
			// The main screen is dropped once the login screen is shown. A later fresh startApp
			// would then have no screen to show.
			mainScreen = null; 
		}
	}
	
	
	/**
	 * 注销
	 * @param loggedOut
	 */
	public static void logout(boolean loggedOut) {
		try {
			presenceShow = null;
			progressScreen.loggedOut = loggedOut;
			if (worker != null) {
				worker.finishSession(true);
			}

			releaseResources();
		} catch (Exception e) {
		}
	}

	
	/**
	 * 释放资源
	 */
	public static void releaseResources() {
		// Each page's content is released before the stack is cleared. Nulling every field makes a
		// second call a no-op.
		if (contactList != null) {
			for (int i = 0; i < contactList.size(); i++) {
				ContactGroup group = (ContactGroup) contactList.getItem(i);
				group.items.clear();
			}
			contactList.clear(); 
			contactList = null;
		}
		if (messageLog != null) {
			messageLog.clearItems(); 
			messageLog = null;
		}
		
		if (imageLoader != null) {
			imageLoader.clear();
			imageLoader = null;
		}
		
		if (chatWindow != null) {
			chatWindow.clear();
			chatWindow = null;
		}
		if (pendingRequests != null) {
			pendingRequests.removeAllElements();
			pendingRequests = null;
		}
	}
	
	

	public final void pauseApp() {
		paused = true;
	}
	

	public final void destroyApp(boolean unconditional) {
	}

	
	/**
	 * 等待警告
	 */
	public static void waitForAlertDismiss() {
		// Blocks the calling thread, polling every 100 ms, until the current screen is no longer
		// an Alert. It gives up if the sleep is interrupted.
		while ((display.getCurrent()) instanceof Alert) {
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
				break;
			}
		}
	}

	
	/**
	 * 显示提示信息
	 * @param title
	 * @param text
	 * @param next
	 */
	public static void showDialog(String title, String text, Displayable next) {
		try {
			display.setCurrent(new AlertForm(title, text, next));
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * 显示警告 
	 * @param text
	 * @param timeout
	 * @param nextDisplayable
	 */
	public static void showInfoAlert(String text, int timeout, Displayable nextDisplayable) {
		// timeout is in milliseconds, passed straight to Alert.setTimeout.
		Alert alert = new Alert(messages[35], text, null, AlertType.INFO);
		alert.setTimeout(timeout);
		display.setCurrent(alert, nextDisplayable);
	}

	
	/**
	 * 显示警告 错误
	 * @param text 文字
	 * @param nextDisplayable
	 */
	public static void showErrorAlert(String text, Displayable nextDisplayable) {
		Alert alert = new Alert(messages[98], text, null, AlertType.ERROR);
		alert.setTimeout(3000);
		display.setCurrent(alert, nextDisplayable);
	}

	
	/**
	 * 画图片
	 * @param g
	 * @param fromX
	 * @param fromY
	 * @param image
	 * @param imageX
	 * @param imageY
	 * @param width
	 * @param height
	 */
	public static void drawClippedImage(Graphics g, int fromX, int fromY, Image image, int imageX, int imageY, int width, int height) {
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldWidth = g.getClipWidth();
		int oldHeight = g.getClipHeight();
		g.clipRect(fromX, fromY, width, height);
		// The image is offset so that its point (imageX, imageY) lands at (fromX, fromY). With
		// fromX=10 and imageX=42 it is drawn at x=-32, showing image columns 42 onward. The old
		// clip is restored afterwards.
		g.drawImage(image, (fromX - imageX), (fromY - imageY), Graphics.LEFT | Graphics.TOP);
		g.setClip(oldX, oldY, oldWidth, oldHeight);
	}
	
	
	public static boolean isSafeText(String text) {
		
		char[] forbiddenChars = new char[23];
		forbiddenChars[0] = '!';
		forbiddenChars[1] = '#';
		forbiddenChars[2] = '$';
		forbiddenChars[3] = '%';
		forbiddenChars[4] = '^';
		forbiddenChars[5] = '&';
		forbiddenChars[6] = '*';
		forbiddenChars[7] = '(';
		forbiddenChars[8] = ')';
		forbiddenChars[9] = '+';
		forbiddenChars[10] = '=';
		forbiddenChars[11] = '|';
		forbiddenChars[12] = '[';
		forbiddenChars[13] = '{';
		forbiddenChars[14] = ']';
		forbiddenChars[15] = '}';
		forbiddenChars[16] = '?';
		forbiddenChars[17] = '/';
		forbiddenChars[18] = ',';
		forbiddenChars[19] = '<';
		forbiddenChars[20] = '>';
		forbiddenChars[21] = '~';
		forbiddenChars[22] = '`';


		boolean isSafe = true;
		// Returns false on the first forbidden character found. An empty string passes, and a null
		// text throws.
		for(int i = 0; i < forbiddenChars.length; i++ ) {
			int index = text.indexOf(forbiddenChars[i]);
			if(index >= 0) {
				isSafe = false;
				break;
			}
		}
		
		return isSafe;
		
	}

	
	public static Pica getInstance() {
		return instance;
	}
	

	/**
	 * 判断指定的字符是否为字母
	 * @param chr 需要判断的字符
	 * @return
	 */
	public static boolean isLetter(char chr) {
		// Only ASCII letters count, so accented and CJK letters return false.
		return (chr >= 'A' && chr <= 'Z') || (chr >= 'a' && chr <= 'z');
	}

	public static void openUrl(String url, byte mode) {
		try {

			String uri = url.trim();
			
			// 媒体和安装文件交给平台打开，其它页面在内置浏览器中加载
			boolean openOnPlatform = uri.endsWith(".mid") || uri.endsWith(".amr")|| uri.endsWith(".mp3") || uri.endsWith(".mmf") ||
			uri.endsWith(".wav") || uri.endsWith(".jpg") || uri.endsWith(".jpeg") || uri.endsWith(".gif") ||
			uri.endsWith(".jad") || uri.endsWith(".jar") || uri.endsWith(".sis");
			

			if (openOnPlatform) {

				if (!uri.startsWith("http://") && !uri.startsWith("https://")) {
					if (uri.startsWith("./")) {

						uri = contentBrowser.baseUrl + uri.substring(2);
						
					} else if (uri.startsWith("/")) {

						String hostPath = contentBrowser.baseUrl.substring(7);

						String host = hostPath.substring(0, hostPath.indexOf('/'));

						uri = "http://" + host + uri;
					} else if (uri.startsWith("../")) {
						String base = contentBrowser.baseUrl;

						String rest = uri;

						while (rest.startsWith("../")) {
							base = base.substring(0, base.lastIndexOf('/'));
							base = base.substring(0, base.lastIndexOf('/') + 1);

							rest = rest.substring(3);
						}

						uri = base + rest;
					} else {
						uri = contentBrowser.baseUrl + uri;
					}
				}

				try {
					getInstance().openPlatformUrl(uri);
				} catch (Exception e) {
					showDialog(messages[35], messages[214] + uri, display.getCurrent());
					return;
				}
				return;
			} else {
				if (uri.startsWith("http://")) {
					String hostPath = uri.substring(7);
					int slashIndex = hostPath.indexOf("/");
					if (slashIndex > 0) {
						
						contentBrowser.baseUrl = "http://" + hostPath.substring(0, hostPath.lastIndexOf('/') + 1);
					} else {
						contentBrowser.baseUrl = (uri + "/");
					}
				} else {
					// Relative page links also move baseUrl to the resolved page's directory, so
					// the next relative link resolves from there. Media links above never change
					// baseUrl.
					String rest = uri;
					if (rest.startsWith("./")) {
						uri = contentBrowser.baseUrl + rest.substring(2);
						contentBrowser.baseUrl = uri.substring(0, uri.lastIndexOf('/') + 1);
					} else if (rest.startsWith("/")) {
						String path = contentBrowser.baseUrl.substring(7);
						String host = path.substring(0, path.indexOf('/'));
						uri = "http://" + host + uri;
						contentBrowser.baseUrl = uri.substring(0, uri.lastIndexOf('/') + 1);
					} else if (rest.startsWith("../")) {
						String base = contentBrowser.baseUrl;
						while (rest.startsWith("../")) {
							base = base.substring(0, base.lastIndexOf('/'));
							base = base.substring(0, base.lastIndexOf('/') + 1);
							rest = rest.substring(3);
						}
						uri = base + rest;
						
						contentBrowser.baseUrl = uri.substring(0, uri.lastIndexOf('/') + 1);
					} else {
						uri = contentBrowser.baseUrl + uri;
						contentBrowser.baseUrl = uri.substring(0, uri.lastIndexOf('/') + 1);
					}
				}
		
				// The page is loaded before the URL fields are updated, so previousUrl still holds
				// the page shown before this one.
				contentBrowser.load(uri, mode);
				contentBrowser.previousUrl = contentBrowser.currentUrl;
				contentBrowser.currentUrl = uri;
				tabCanvas.selectTab(2);
			}
		} catch (Exception e) {
		}
	}
	
	
	public final void openPlatformUrl(String url) throws Exception {
		try {
			platformRequest(url);
		} catch (Exception e) {
			// Only the message is kept; the original exception type is lost to callers.
			throw new Exception(e.getMessage());
		}
	}

	
	public final void callPhone(String number) throws Exception {
		try {
			platformRequest("tel:" + number);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

}
