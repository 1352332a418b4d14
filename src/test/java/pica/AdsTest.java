package pica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pica.Phone.*;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * Issue "Advertising: login ad, contact-list banners, chat-header ad, visit reports". The ads come
 * from stubs/data/ads.txt, turned on per account by the test switch GatewayServer.showAds.
 */
public class AdsTest {
	static final String[] M = Pica.messages;

	/** Waits until the current canvas paints an image of the size w x h and all the given strings. */
	static Screen waitForImage(int w, int h, String... strings) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			if (current() instanceof Canvas) {
				Screen s = paint();
				boolean all = true;
				for (String t : strings) {
					all &= s.strings.contains(t);
				}
				for (Image i : s.images) {
					if (all && i.getWidth() == w && i.getHeight() == h) {
						return s;
					}
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("never painted a " + w + "x" + h + " image with " + java.util.Arrays.toString(strings) + "; it paints " + paint().log);
	}

	/** Waits until the stand-in has recorded a visit report of the ad with this id from ada. */
	static void waitForVisit(String id) throws Exception {
		waitUntil("a visit report of " + id, () -> gateway().visits().toString().contains("from='ada@hotmail.com' dbid='" + id + "'"));
	}

	/** The programs started here keep running: their ad refreshes find nothing more. */
	@After
	public void adsOff() throws Exception {
		gateway().showAds("ada@hotmail.com", 0);
		gateway().showAds("cleo@hotmail.com", 0);
	}

	@Test
	public void loginAdIsKeptInTheRecordStoreAndShownOnTheNextLogin() throws Exception {
		gateway().markSubscribed("cleo@hotmail.com");
		gateway().showAds("cleo@hotmail.com", 600);
		LoginTest.logIn("loginad", "cleo", "cleo123");
		waitFor(M[15] + "(0)");
		Thread.sleep(1000); // the image loads on a thread of its own after the sign-in
		Form form = StartTest.login("loginad");
		StartTest.type(form, "cleo", "cleo123");
		fire(M[33]);
		long end = System.currentTimeMillis() + 15000;
		while (!(current() instanceof Canvas) && System.currentTimeMillis() < end) {
			if (text(current()).contains(M[38])) {
				fire(M[40]);
			}
			Thread.sleep(5);
		}
		waitForImage(120, 60);
	}

	@Test
	public void footerBannerIsRefreshedEveryIntervalAndEachKindActsAndIsReported() throws Exception {
		gateway().markSubscribed("ada@hotmail.com");
		gateway().showAds("ada@hotmail.com", 2);
		LoginTest.logIn("banners", "ada", "ada123");
		waitForImage(160, 40);
		long first = System.currentTimeMillis();
		for (int i = 0; i < 4; i++) {
			key(DOWN); // the banner row is the last, below the four groups
		}
		// kind 9 dials the number
		waitForImage(160, 40, M[207]);
		key(FIRE);
		waitForVisit("F1");
		waitUntil("the call", () -> platformRequests.contains("tel:10086"));
		// kind 16 hands the URL to the phone, ad_interval (2 s) later
		waitForImage(160, 44, M[209]);
		assertTrue(System.currentTimeMillis() - first > 1500);
		key(FIRE);
		waitForVisit("F2");
		String page = "http://127.0.0.1:" + gateway().port() + "/adpage";
		waitUntil("the URL handed to the phone", () -> platformRequests.contains(page));
		// kind 17 opens the page in the program's browser (tab 2)
		waitForImage(160, 48, M[209]);
		key(FIRE);
		waitForVisit("F3");
		waitFor("广告页");
		assertTrue(gateway().pageRequests().contains(page));
		key(LEFT);
		key(LEFT);
		// kind 18 sends the SMS through the WMA stand-in
		waitForImage(160, 52, M[208]);
		key(FIRE);
		waitForVisit("F4");
		waitUntil("the SMS", () -> gateway().receivedSms().size() > 0 && gateway().receivedSms().get(gateway().receivedSms().size() - 1)[0].equals("10010"));
		List<String[]> sms = gateway().receivedSms();
		assertEquals("ADTEST", sms.get(sms.size() - 1)[1]);
	}

	@Test
	public void chatPageShowsTheHeaderAdsInTurnAndFireOnTheHeaderOpensIt() throws Exception {
		gateway().markSubscribed("ada@hotmail.com");
		gateway().showAds("ada@hotmail.com", 600);
		LoginTest.logIn("chathead", "ada", "ada123");
		Peer ben = Peer.login("ben@hotmail.com", "ben123");
		waitFor(M[16] + "(1)");
		key('9'); // expands the groups: Ben is the third row
		key(DOWN);
		key(DOWN);
		key(FIRE);
		waitFor("Ben", "第一条对话广告");
		fire(M[85]);
		waitFor(M[16] + "(1)");
		key(FIRE);
		waitFor("Ben", "第二条对话广告");
		key(UP); // the header row takes the focus
		key(FIRE);
		waitForVisit("C2");
		waitFor("广告页");
		ben.logout();
	}
}
