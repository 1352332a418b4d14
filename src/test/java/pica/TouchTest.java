package pica;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pica.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Issue "Touch: taps and drags on the tab canvas". The screen is 176 x 176: a 28 px tab bar, list
 * rows of 28 px from y 30, the 11 px scrollbar strip at the right edge. Each test logs in an
 * account of its own (stubs/data/accounts.txt).
 */
public class TouchTest {
	static final String[] M = Pica.messages;

	/** The width of the screen. */
	static int width() {
		return ((Canvas) current()).getWidth();
	}

	/** Taps x, y and waits until the screen shows all parts. */
	static void tap(int x, int y, String... parts) throws Exception {
		pointer(x, y);
		waitFor(parts);
	}

	/** Waits until the current screen has a command with this label. */
	static void waitForCommand(String label) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!ContactsTest.has(label)) {
			assertTrue("no command " + label + " on " + text(current()), System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	@Test
	public void tappingATabIconInTheHeaderShowsThatTab() throws Exception {
		ContactsTest.login("touch-tabs", "tad");
		int w = width();
		tap(w - 40, 10, "资讯(2)"); // contacts -> directory
		pointer(w - 14, 10); // directory -> channel page
		waitForCommand(M[204]);
		tap(40, 10, "资讯(2)"); // channel page -> directory
		tap(10, 10, M[15]); // directory -> contacts
		pointer(w - 14, 10); // contacts -> channel page
		waitForCommand(M[204]);
		tap(10, 10, M[15]); // channel page -> contacts
	}

	@Test
	public void onTheContactListATapSelectsATapOnTheSelectedRowActivatesAndADragScrolls() throws Exception {
		Peer ted = Peer.login("ted@hotmail.com", "ted123");
		ContactsTest.login("touch-list", "tom");
		waitFor(M[16] + "(1)", M[17] + "(11)");
		int w = width();
		pointer(20, 72); // selects the second row, the online group
		settle();
		assertFalse(text(current()).contains("Ted"));
		tap(20, 72, "Ted"); // expands it
		pointer(20, 100); // selects Ted
		waitForCommand(M[91]);
		assertTrue(current() instanceof Canvas && !text(current()).contains(M[93]));
		tap(20, 100, M[93], "Ted"); // opens the chat
		fire(M[85]);
		waitFor(M[16] + "(1)");
		pointer(20, 128); // the offline group
		tap(20, 128, "ta1");
		drag(w - 5, 60, 80); // on the scrollbar's thumb: ten steps of 2 px, a row each
		String list = text(current());
		assertTrue(list, !list.contains(M[15]) && list.contains("ta7") && list.contains("tb2"));
		drag(w - 5, 140, 134); // on the thumb, now at the bottom: three rows up
		list = text(current());
		assertTrue(list, !list.contains("ta3") && list.contains("ta4") && list.contains("ta8") && !list.contains("ta9"));
		ted.logout();
	}

	@Test
	public void onTheDirectoryATapSelectsATapOnTheSelectedRowActivatesAndADragScrolls() throws Exception {
		gateway().markSubscribed("tim@hotmail.com");
		LoginTest.logIn("touch-directory", "tim", "tim123");
		waitFor(M[15] + "(");
		int w = width();
		tap(w - 40, 10, "资讯(2)", "服务(1)", "生活(1)");
		pointer(20, 72); // selects 服务
		settle();
		assertFalse(text(current()).contains(ChannelTest.SITE));
		tap(20, 72, ChannelTest.SITE); // expands it
		pointer(20, 100); // selects its entry
		settle();
		assertTrue(current() instanceof Canvas);
		pointer(20, 100); // opens the entry's actions
		waitFor(M[42], "打开网站");
		Thread.sleep(400); // the action list ignores commands in its first 300 ms
		fire(M[1]);
		waitFor(Canvas.class);
		key('9'); // expands all: seven rows, five shown
		waitFor(ChannelTest.NEWS, ChannelTest.SITE);
		drag(w - 5, 60, 64); // on the thumb: two steps of 2 px, a row each
		String list = text(current());
		assertTrue(list, !list.contains("资讯(2)") && !list.contains(ChannelTest.NEWS) && list.contains("电影票"));
		drag(w - 5, 100, 98); // on the thumb: one row up
		list = text(current());
		assertTrue(list, !list.contains("资讯(2)") && list.contains(ChannelTest.NEWS));
	}

	@Test
	public void onTheChatPageADragScrollsATapSelectsAMessageAndATapOnTheSelectedOneComposes() throws Exception {
		Peer tye = Peer.login("tye@hotmail.com", "tye123");
		ContactsTest.login("touch-chat", "tex");
		waitFor(M[16] + "(1)");
		for (int i = 1; i <= 6; i++) {
			tye.message("tex@hotmail.com", "m" + i);
		}
		waitFor(M[15] + "(1)");
		ChatTest.open("tye@hotmail.com");
		// three lines and a spacer, 84 px, a message: 507 px in all, at y 33, 117, 201 ... in the 146 px view
		waitFor("m1", "m2", "Tye");
		drag(width() - 5, 60, 80); // on the thumb: 20 px of the 124 px track, 80 px of the page
		String chat = text(current());
		assertTrue(chat, !chat.contains("m1") && chat.contains("m2") && chat.contains("m3") && !chat.contains("m4"));
		pointer(20, 130); // selects m3, now at y 121
		settle();
		assertTrue(current() instanceof Canvas);
		pointer(20, 130);
		waitFor(M[95] + "Tye", "0/256");
		tye.logout();
	}

	@Test
	public void aTapOnTheChatHeaderMarksItAndASecondOpensItsAd() throws Exception {
		Peer tye = Peer.login("tye@hotmail.com", "tye123");
		gateway().showAds("tara@hotmail.com", 600);
		try {
			platformRequests.clear();
			ContactsTest.login("touch-header", "tara");
			waitFor(M[16] + "(1)");
			ChatTest.open("tye@hotmail.com");
			waitFor("Tye", "第一条对话广告"); // the header row, y 30 to 58
			pointer(20, 44);
			settle();
			Thread.sleep(300);
			assertTrue(platformRequests.isEmpty() && !gateway().visits().toString().contains("from='tara@hotmail.com'"));
			pointer(20, 44);
			String page = "http://127.0.0.1:" + gateway().port() + "/adpage";
			waitUntil("the ad's page", () -> platformRequests.contains(page)
					&& gateway().visits().toString().contains("from='tara@hotmail.com' dbid='C1'"));
		} finally {
			gateway().showAds("tara@hotmail.com", 0);
			tye.logout();
		}
	}
}
