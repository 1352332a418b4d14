package pica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pica.Phone.*;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue "Channels: the service directory tab and the channel page browser". */
public class ChannelTest {
	static final String[] M = Pica.messages;
	static final String NEWS = "新闻频道", WEATHER = "天气预报和生活指数每日更新，出行穿衣洗车一看便知", SITE = "移动网站";

	/** Logs alice in and goes right to the service directory (tab 1). */
	static void directory(String suite) throws Exception {
		gateway().markSubscribed("alice@hotmail.com");
		platformRequests.clear();
		LoginTest.logIn(suite, "alice", "alice123");
		waitFor(Canvas.class);
		waitFor(M[15] + "(");
		key(RIGHT);
		waitFor("资讯(2)", "服务(1)");
	}

	/** From the directory, opens the news channel in the program: the channel page (tab 2). */
	static void newsPage(String suite) throws Exception {
		directory(suite);
		key(FIRE); // expands 资讯
		waitFor(NEWS);
		key(DOWN);
		key(FIRE);
		waitFor(M[42], "浏览");
		Thread.sleep(400); // the action list ignores commands in its first 300 ms
		fire(M[0]);
		waitFor("新闻首页", "今日要闻", "体育新闻");
		waitIdle();
	}

	/** Waits until the platform is handed url (the host takes it on a thread of its own), then forgets it. */
	static void requested(String url) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!url.equals(last(platformRequests)) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(url, last(platformRequests));
		platformRequests.clear();
	}

	/** Waits until the page shows text, which it may wrap. */
	static void waitForPage(String text) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!text(current()).replace("\n", "").contains(text)) {
			assertTrue("the page never showed " + text + "; it shows: " + text(current()), System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Waits until the page has loaded (the please-wait bar is gone). */
	static void waitIdle() throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (text(current()).contains(M[205]) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	static <T> T last(List<T> list) {
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	@Test
	public void directoryShowsFoldersThatExpandAndCollapseWithEntriesIconsAndScrollingCaptions() throws Exception {
		directory("directory");
		String text = text(current());
		assertFalse(text, text.contains(NEWS));
		key(FIRE); // expands the selected folder
		waitFor(NEWS, "天气预报");
		String list = LoginTest.painted();
		// wap entries show cell (icon, row 0) of the channel strip two columns on
		assertTrue(list, list.contains("[image 48,0]\n" + NEWS) && list.contains("[image 72,0]\n天气预报"));
		assertFalse(list, list.contains(WEATHER)); // a long caption is cut ...
		key(DOWN);
		key(DOWN);
		waitFor(WEATHER); // ... and shown whole, scrolling, when its entry is selected
		int x = xOf(WEATHER);
		Thread.sleep(1500); // it starts after a second
		assertTrue(xOf(WEATHER) < x);
		key(UP);
		key(UP);
		key(FIRE); // collapses it
		Thread.sleep(300);
		assertFalse(text(current()).contains(NEWS));
		key('9'); // expands all
		waitFor(NEWS, SITE);
		key('3'); // collapses all
		Thread.sleep(300);
		text = text(current());
		assertFalse(text, text.contains(NEWS) || text.contains(SITE));
	}

	@Test
	public void entryActionsOpenThePageDialAfterConfirmingOrHandTheUrlToThePlatformAndExit() throws Exception {
		newsPage("actions"); // the in-program "wap" action
		key(LEFT);
		key('3'); // collapses all, to the top
		waitFor("资讯(2)");
		key(DOWN);
		key(FIRE); // expands 服务
		waitFor(SITE);
		key(DOWN);
		key(FIRE);
		// its second action has no label: it is not listed, and the row below it keeps its action
		javax.microedition.lcdui.List actions = (javax.microedition.lcdui.List) waitFor(M[42], "打开网站", "语音服务");
		Thread.sleep(400);
		actions.setSelectedIndex(1, true);
		fire(M[0]); // ivr
		waitFor(M[200] + "12580 ?");
		fire(M[0]);
		assertTrue(waitFor(M[42]) == actions);
		requested("tel:12580");
		actions.setSelectedIndex(0, true);
		fire(M[0]); // a "wap" action outside the program
		waitFor(M[197]);
		javax.microedition.midlet.MIDlet m = MIDletBridge.getCurrentMIDlet();
		fire(M[0]);
		waitUntil("the MIDlet's exit", () -> MIDletBridge.getMIDletContext(m) == null);
		requested("http://wap.example.com/");
	}

	@Test
	public void pageShowsTextLinksAndImagesFollowsRelativeLinksGoesBackRefreshesAndShowsMissingPages() throws Exception {
		newsPage("pages");
		boolean image = false;
		for (javax.microedition.lcdui.Image i : paint().images) {
			image |= i.getWidth() == 40 && i.getHeight() == 20;
		}
		assertTrue("the page's image is not shown", image);
		key(FIRE); // 体育新闻: sports/today, relative to http://zwp.pica/news/index
		waitFor("体育新闻", "主队二比一获胜");
		assertEquals("http://zwp.pica/news/sports/today", last(gateway().pageRequests()));
		waitIdle();
		fire(M[202]); // back
		waitFor("新闻首页", "今日要闻");
		assertEquals("http://zwp.pica/news/index", last(gateway().pageRequests()));
		waitIdle();
		int n = gateway().pageRequests().size();
		fire(M[204]); // refresh
		waitFor("新闻首页", "今日要闻");
		waitIdle();
		assertEquals(n + 1, gateway().pageRequests().size());
		assertEquals("http://zwp.pica/news/index", last(gateway().pageRequests()));
		for (int i = 0; i < 7; i++) {
			key(DOWN);
		}
		key(FIRE); // 失效页面: no such page
		waitForPage(M[210]);
		assertEquals("http://zwp.pica/news/gone", last(gateway().pageRequests()));
	}

	@Test
	public void formFieldsAreEditedAndSubmittedAndTheAnswerShowsThem() throws Exception {
		newsPage("form");
		key(DOWN);
		key(FIRE); // 意见反馈: ../form
		waitFor("意见反馈", "匿名", "新闻", "提交");
		waitIdle();
		key(FIRE); // the text field
		TextBox box = waitFor(TextBox.class);
		box.setString("小明");
		fire(M[0]);
		waitFor(Canvas.class);
		key(DOWN);
		key(FIRE); // the choice
		javax.microedition.lcdui.List choice = waitFor(javax.microedition.lcdui.List.class);
		choice.setSelectedIndex(1, true);
		fire(M[1]); // back: the choice stays
		waitFor(Canvas.class);
		assertFalse(text(current()).contains("天气"));
		key(FIRE);
		choice = waitFor(javax.microedition.lcdui.List.class);
		choice.setSelectedIndex(1, true);
		fire(M[0]);
		waitFor("小明", "天气");
		key(DOWN);
		key(FIRE); // submit
		waitFor("已收到", "name=小明", "topic=weather");
		assertEquals("http://zwp.pica/answer", last(gateway().pageRequests()));
	}

	@Test
	public void linkKindsOpenTheBrowserDialSendAnSmsOrComposeOne() throws Exception {
		newsPage("links");
		key(DOWN);
		key(DOWN); // the image, a web link
		key(FIRE);
		requested("http://wap.example.com/ad");
		key(DOWN);
		key(FIRE); // 官方网站
		requested("http://wap.example.com/");
		key(DOWN);
		key(FIRE); // 客服热线
		requested("tel:10086");
		int sent = gateway().receivedSms().size();
		key(DOWN);
		key(FIRE); // 订阅快讯: sent at once
		waitUntil("the SMS", () -> gateway().receivedSms().size() > sent);
		assertEquals("10086 DY", String.join(" ", last(gateway().receivedSms())));
		// the send thread shows the page again when it ends, the page being current all along
		waitUntil("the send thread's end", () -> Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream)
				.noneMatch(f -> f.getClassName().equals("pica.LinkItem") && f.getMethodName().equals("run")));
		key(DOWN);
		key(FIRE); // 给编辑写信: composed first
		TextBox box = (TextBox) waitFor(M[211]);
		assertEquals("你好", box.getString());
		box.setString("你好，编辑");
		fire(M[86]);
		waitUntil("the letter", () -> gateway().receivedSms().size() > sent + 1);
		waitFor(Canvas.class);
		assertEquals("10086 你好，编辑", String.join(" ", last(gateway().receivedSms())));

		refusePlatformRequests(true); // a phone that cannot handle them
		key(UP);
		key(UP);
		key(UP);
		key(FIRE);
		waitFor(M[214] + "http://wap.example.com/");
		fire(M[0]);
		waitFor(Canvas.class);
		key(DOWN);
		key(FIRE);
		waitFor(M[215] + "10086");
	}

	static int xOf(String s) {
		Phone.Screen g = paint();
		return g.stringX.get(g.strings.indexOf(s));
	}
}
