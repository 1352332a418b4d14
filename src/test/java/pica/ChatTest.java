package pica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pica.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Issue "Chat: open a conversation, compose, send, receive, emoticons, phrases". The other party is
 * hal (a Peer); each test logs in an account of its own from stubs/data/accounts.txt (gus lists
 * himself, hal, ike and jon, whom he blocks; gil, gem, gia and guy list hal).
 */
public class ChatTest {
	static final String[] M = Pica.messages;
	static final int MENU = -6, SELECT = -5;

	/**
	 * Signs hal in, logs name@hotmail.com in (an account of its own per test, so that no login
	 * ends another test's session) and waits for the contact list; returns hal.
	 */
	static Peer login(String suite, String name) throws Exception {
		Peer hal = Peer.login("hal@hotmail.com", "hal123");
		ContactsTest.login(suite, name);
		return hal;
	}

	/** Selects the contact email on the list and presses FIRE on it. */
	static void open(String email) throws Exception {
		ContactsTest.select(email);
		key(FIRE);
	}

	/** From the chat page with Hal: "Send message" opens the compose screen. */
	static void compose() throws Exception {
		fire(M[91]);
		waitFor(M[95] + "Hal", "0/256");
		Thread.sleep(400); // the compose screen ignores commands in its first 300 ms
	}

	/** The text in the compose screen: the strings painted before its title. */
	static String typed() {
		return paintedBefore(M[95] + "Hal").trim();
	}

	/** The strings a screen paints before the given one (the compose screen: its text, then its title). */
	static String paintedBefore(String title) {
		StringBuilder b = new StringBuilder();
		for (String s : paint().strings) {
			if (s.equals(title)) {
				break;
			}
			b.append(s);
		}
		return b.toString();
	}

	/** Picks the n-th item (1 = Send) of the compose screen's menu. */
	static void menu(int n) {
		key(MENU);
		for (int i = 1; i < n; i++) {
			key(UP);
		}
		key(SELECT);
	}

	@Test
	public void openChatShowsTheHintAndIsRefusedOfflineBlockedSelfAndAppearingOffline() throws Exception {
		Peer hal = login("chat-open", "gus");
		waitFor(M[16] + "(2)", M[17] + "(1)", M[18] + "(1)");
		ContactsTest.select("hal@hotmail.com");
		fire(M[91]);
		waitFor(M[93], "Hal");
		fire(M[85]);
		waitFor(M[15] + "(0)", M[16] + "(2)");
		open("hal@hotmail.com");
		waitFor(M[93], "Hal");
		fire(M[85]);
		open("ike@hotmail.com");
		waitFor(M[8]);
		waitFor(Canvas.class);
		open("jon@hotmail.com");
		waitFor(M[9]);
		waitFor(Canvas.class);
		open("gus@hotmail.com");
		waitFor(M[156]);
		waitFor(Canvas.class);
		open("hal@hotmail.com");
		waitFor(M[93], "Hal");
		key('*'); // my status, from the chat page
		waitFor(M[118]);
		ContactsTest.item(javax.microedition.lcdui.ChoiceGroup.class, 0).setSelectedIndex(3, true);
		fire(M[0]);
		waitFor(M[93], "Hal");
		fire(M[91]);
		waitFor(M[94]);
		hal.logout();
	}

	@Test
	public void sendNeedsTextThenDeliversShowsLogsAndStartsAConversationBackAndEnd() throws Exception {
		Peer hal = login("chat-send", "gil");
		waitFor(M[16] + "(1)");
		open("hal@hotmail.com");
		waitFor(M[93], "Hal");
		compose();
		menu(1);
		waitFor(M[89]);
		waitFor(M[95] + "Hal", "0/256");
		key('*'); // abc
		key('6'); key('6'); key('6'); key('5'); key('5');
		waitFor("2/256");
		menu(1);
		String chat = text(waitFor("ok", "Hal"));
		assertTrue(chat, chat.matches("(?s).*我\\(\\d\\d:\\d\\d\\):\nok\n.*"));
		hal.waitFor("<message from='gil%hotmail.com@msn.pica' type='chat'><body>ok</body></message>");
		fire(M[85]);
		waitFor(M[15] + "(1)", M[16] + "(0)");
		open("hal@hotmail.com"); // the message was logged
		waitFor("ok", "Hal");
		fire(M[85]);
		ContactsTest.select("hal@hotmail.com");
		fire(M[138]);
		waitFor(M[15] + "(0)", M[16] + "(1)");
		hal.logout();
	}

	@Test
	public void receivedMessagesWaitInTheLogShowInTheOpenChatAndAStrangerGetsATemporaryEntry() throws Exception {
		Peer hal = login("chat-receive", "gem");
		waitFor(M[16] + "(1)");
		hal.message("gem@hotmail.com", "first");
		waitFor(M[15] + "(1)", M[16] + "(0)");
		open("hal@hotmail.com");
		String chat = text(waitFor("first", "Hal"));
		assertTrue(chat, chat.matches("(?s).*对方\\(\\d\\d:\\d\\d\\):\nfirst\n.*"));
		hal.message("gem@hotmail.com", "second");
		waitFor("first", "second", "Hal");
		Peer lou = Peer.login("lou@hotmail.com", "lou123");
		lou.message("gem@hotmail.com", "who");
		fire(M[85]);
		waitFor(M[15] + "(2)", "lou@hotmail.co");
		open("lou@hotmail.com");
		chat = text(waitFor("who", "lou@hotmail.co"));
		assertFalse(chat, chat.contains("first"));
		StringBuilder longer = new StringBuilder();
		for (int i = 0; i < 60; i++) {
			longer.append("line ").append(i).append(" of a long message ");
		}
		lou.message("gem@hotmail.com", longer + "end");
		waitFor("end");
		key('1'); // a page up inside the long message leaves no row selected
		key(FIRE); // then FIRE writes to lou, as on an empty chat
		waitFor(M[95], "0/256");
		lou.logout();
		hal.logout();
	}

	@Test
	public void insertEmoticonAtTheCaretAndItShowsAsAnImage() throws Exception {
		Peer hal = login("chat-emoticon", "gia");
		waitFor(M[16] + "(1)");
		open("hal@hotmail.com");
		waitFor(M[93], "Hal");
		compose();
		key('*'); // abc
		key('2'); key('3');
		waitFor("2/256");
		key(LEFT);
		menu(2);
		waitFor(M[75]);
		key(RIGHT); // the second face, :D
		waitFor(M[76]);
		fire(M[0]);
		waitFor("4/256");
		assertEquals("a:Dd", typed());
		menu(1);
		hal.waitFor("<body>a:Dd</body>");
		Screen chat = paint();
		assertTrue(chat.log.toString(), chat.strings.contains("a") && chat.strings.contains("d") && chat.log.contains("[image 22,0]"));
		assertFalse(chat.strings.toString().contains(":D"));
		hal.logout();
	}

	@Test
	public void insertPhraseFromThePhraseList() throws Exception {
		Peer hal = login("chat-phrase", "guy");
		waitFor(M[16] + "(1)");
		open("hal@hotmail.com");
		waitFor(M[93], "Hal");
		compose();
		menu(3);
		waitFor(M[119], M[120], M[121], M[122], M[123], M[124], M[125], M[126], M[127], M[128], M[167]);
		key(DOWN); key(DOWN); key(DOWN);
		key(FIRE);
		waitFor(M[123].length() + "/256");
		assertEquals(M[123], typed());
		hal.logout();
	}
}
