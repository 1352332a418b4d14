package pica;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static pica.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Issue "Contact management, presence, settings, keys, log out and exit". Each test logs in its own
 * accounts of stubs/data/accounts.txt (erin ... zack), so the gateway's changes stay apart.
 */
public class ContactsTest {
	static final String[] M = Pica.messages;

	/** Logs in name@hotmail.com (subscribed) from a fresh start; returns the contact list. */
	static Canvas login(String suite, String name) throws Exception {
		// Marking the account subscribed first lets logIn reach the contact list; LoginTest shows
		// that an unsubscribed account gets the subscription SMS prompt instead.
		gateway().markSubscribed(name + "@hotmail.com");
		LoginTest.logIn(suite, name, name + "123");
		waitFor(M[15], M[16], M[17], M[18]);
		// the own nickname ends the sign-in batch: after it no presence of it moves a row
		waitUntil("the own nickname", () -> !"".equals(MIDletBridge.getCurrentMIDlet().getClass().getField("headerNickname").get(null)));
		// Returns only once the current screen is a Canvas, the contact list itself.
		return waitFor(Canvas.class);
	}

	/**
	 * True when any command of the current screen has exactly this label; select uses it to tell a
	 * contact row, which offers the M[139] command, from a group header.
	 */
	static boolean has(String label) throws Exception {
		for (Command c : commands(current())) {
			if (c.getLabel().equals(label)) {
				return true;
			}
		}
		return false;
	}

	/** Expands all groups (key 9) and moves down to the contact email; returns its details. */
	static String select(String email) throws Exception {
		// Key 9 expands every group, so each contact becomes a row that DOWN can reach.
		key(Canvas.KEY_NUM9);
		// Moves at most 40 rows; a contact further down the list fails the search just as a
		// missing one does.
		for (int i = 0; i < 40; i++) {
			key(DOWN);
			if (has(M[139])) {
				fire(M[139]);
				String details = text(waitFor(M[146]));
				fire(M[0]);
				// Waits for the list again before the next DOWN, so that key lands on the list and
				// not on the details screen.
				waitFor(Canvas.class);
				// The address must follow the M[146] label, so details of a different contact are
				// closed and the walk goes on.
				if (details.contains(M[146] + email)) {
					return details;
				}
			}
		}
		throw new AssertionError(email + " is not in the list: " + text(current()));
	}

	/**
	 * Returns the nth item (counting from 0) of the given type on the current Form; nth is
	 * decremented only on items of that type because && short-circuits, so item(ChoiceGroup.class,
	 * 1) skips the first choice group whatever lies between them.
	 */
	static <T> T item(Class<T> type, int nth) {
		Form f = (Form) current();
		for (int i = 0; i < f.size(); i++) {
			if (type.isInstance(f.get(i)) && nth-- == 0) {
				return type.cast(f.get(i));
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " on " + text(f));
	}

	/** The header's status icon: the image drawn just before the own display name. */
	static String headerIcon(String name) {
		java.util.List<String> log = paint().log;
		// The log is in drawing order; the entry just before the last occurrence of the name is
		// the icon cell, and an absent name makes the index -2 and the call throw.
		return log.get(log.lastIndexOf(name) - 1);
	}

	/**
	 * Fires label and waits for the progress screen's message: meanwhile the gateway stand-in is
	 * held (its requests wait for its lock), as a slow network would, so the screen stays.
	 */
	static void progress(String label, String message) throws Exception {
		// The monitor is held through both the fire and the wait and released on leaving the
		// block, so the gateway's work finishes only after the progress message was seen.
		synchronized (gateway()) {
			fire(label);
			waitFor(message);
		}
	}

	/**
	 * A roster set stanza naming email; a Peer posting it makes that account ask email for
	 * authorisation.
	 */
	static String add(String email) {
		return "<iq type='set' to='msn.pica'><query xmlns='jabber:iq:roster'><item jid='" + Peer.jid(email) + "'/></query></iq>";
	}

	@Test
	public void addContactChecksTheAddressThenAddsIt() throws Exception {
		login("add", "erin");
		fire(M[57]);
		Form form = (Form) waitFor(M[57], M[2]);
		// Each pair holds an input and the message it must bring up; after every message the very
		// same form object must return.
		String[][] cases = { { "erin@hotmail.com", M[5] }, { "erin.hotmail.com", M[3] }, { "fred@hotmail.com", M[11] } };
		for (String[] c : cases) {
			item(TextField.class, 0).setString(c[0]);
			fire(M[0]);
			waitFor(c[1]);
			assertTrue(waitFor(Form.class) == form);
		}
		item(TextField.class, 0).setString("zoe@example.com");
		progress(M[0], M[64]);
		waitFor(M[106]);
		waitFor(Canvas.class);
		// Expands the groups so the new offline contact's row, with M[17] now counting 2, can be
		// found.
		key(Canvas.KEY_NUM9);
		waitFor(M[17] + "(2)", "zoe@example");
	}

	@Test
	public void sendMessageToAnyAddressOpensTheComposeScreen() throws Exception {
		login("sendto", "fred");
		fire(M[135]);
		waitFor(M[140], M[2]);
		item(TextField.class, 0).setString("someone@example.com");
		fire(M[0]);
		waitFor(M[95] + "someone@example.com");
	}

	@Test
	public void authorisationRequestsAreAnsweredYesAndNo() throws Exception {
		Peer judy = Peer.login("judy@hotmail.com", "judy123");
		Peer kent = Peer.login("kent@hotmail.com", "kent123");
		judy.raw(add("ivan@hotmail.com"));
		kent.raw(add("ivan@hotmail.com"));
		gateway().markSubscribed("ivan@hotmail.com");
		LoginTest.logIn("auth", "ivan", "ivan123");
		waitFor(M[101], "judy@hotmail.com", M[160], M[107], M[108]);
		// Polling and then clearing received means the later waitFor only sees stanzas sent after
		// this answer.
		judy.poll();
		judy.received.setLength(0);
		fire(M[0]);
		waitFor(M[101], "kent@hotmail.com", M[160]);
		// Entry 1 gives kent the other answer; judy then receives ivan's available presence and
		// kent an unavailable one.
		item(ChoiceGroup.class, 0).setSelectedIndex(1, true);
		kent.poll();
		kent.received.setLength(0);
		fire(M[0]);
		waitFor(Canvas.class);
		judy.waitFor("<presence from='" + Peer.jid("ivan@hotmail.com") + "'><status>");
		kent.waitFor("<presence from='" + Peer.jid("ivan@hotmail.com") + "' type='unavailable'/>");
	}

	@Test
	public void blockAndUnblockMoveTheContactAndStopItsMessages() throws Exception {
		Peer mike = Peer.login("mike@hotmail.com", "mike123");
		login("block", "lena");
		// Trying this on the own address only shows M[157] and goes back to the list, with no
		// confirmation.
		select("lena@hotmail.com");
		fire(M[55]);
		waitFor(M[157]);
		waitFor(Canvas.class);
		select("mike@hotmail.com");
		fire(M[55]);
		waitFor(M[142]);
		progress(M[0], M[62]);
		waitFor(M[105]);
		waitFor(M[18] + "(1)");
		// Sent while mike is blocked; the final assertion checks it never shows in the chat.
		mike.message("lena@hotmail.com", "blocked-words");
		select("mike@hotmail.com");
		fire(M[56]);
		waitFor(M[97]);
		progress(M[0], M[63]);
		waitFor(M[104]);
		waitFor(M[18] + "(0)");
		mike.message("lena@hotmail.com", "open-words");
		key(Canvas.KEY_NUM3); // collapses all groups: all four show
		waitFor(M[15] + "(1)");
		select("mike@hotmail.com");
		fire(M[91]);
		String chat = text(waitFor("open-words"));
		assertFalse(chat, chat.contains("blocked-words"));
	}

	@Test
	public void deleteRemovesOrRemovesAndBlocks() throws Exception {
		login("delete", "nina");
		select("nina@hotmail.com");
		fire(M[58]);
		waitFor(M[155]);
		waitFor(Canvas.class);
		fire(M[56]);
		waitFor(M[158]);
		waitFor(Canvas.class);
		select("olga@hotmail.com");
		fire(M[58]);
		waitFor(M[143], M[144], M[145]);
		progress(M[0], M[65]);
		waitFor(M[103]);
		waitFor(M[17] + "(1)");
		select("pete@hotmail.com");
		fire(M[58]);
		waitFor(M[143], M[144], M[145]);
		// olga keeps the default entry and pete picks entry 0; the two paths show different
		// progress and result messages.
		item(ChoiceGroup.class, 0).setSelectedIndex(0, true);
		progress(M[0], M[66]);
		waitFor(M[102]);
		waitFor(M[17] + "(0)");
	}

	@Test
	public void detailsShowAddressNameAndStatus() throws Exception {
		Peer rita = Peer.login("rita@hotmail.com", "rita123");
		rita.presence("busy", "RitaR");
		login("details", "quin");
		waitFor(M[16] + "(1)");
		String details = select("rita@hotmail.com");
		assertTrue(details, details.contains(M[147] + "RitaR"));
		assertTrue(details, details.contains(M[148] + M[116]));
		rita.presence("dnd", "RitaD"); // a show value the program has no status for stays online
		waitFor(M[16] + "(1)", "RitaD");
	}

	@Test
	public void myStatusGoesToTheGatewayAndTheHeader() throws Exception {
		Peer tina = Peer.login("tina@hotmail.com", "tina123");
		login("status", "sara");
		waitFor("Sara");
		// Icons are compared as painted log strings, so assertNotEquals shows that the header icon
		// changed with the status.
		String online = headerIcon("Sara");
		fire(M[113]);
		waitFor(M[113], M[114], M[115], M[116], M[117], M[118]);
		item(ChoiceGroup.class, 0).setSelectedIndex(1, true);
		progress(M[0], M[68]);
		waitFor(M[74]);
		tina.waitFor("<presence from='" + Peer.jid("sara@hotmail.com") + "'><show>busy</show>");
		waitFor(Canvas.class);
		String busy = headerIcon("Sara");
		assertNotEquals(online, busy);
		tina.poll();
		tina.received.setLength(0);
		fire(M[113]);
		waitFor(M[118]);
		// Entry 3 makes the gateway send tina an unavailable presence for sara.
		item(ChoiceGroup.class, 0).setSelectedIndex(3, true);
		fire(M[0]);
		waitFor(M[74]);
		tina.waitFor("<presence from='" + Peer.jid("sara@hotmail.com") + "' type='unavailable'/>");
		waitFor(Canvas.class);
		assertNotEquals(busy, headerIcon("Sara"));
	}

	@Test
	public void personalSettingsSendTheNameAndSaveTheSounds() throws Exception {
		login("settings", "uma");
		fire(M[109]);
		waitFor(M[109], M[110], M[111], M[112]);
		item(TextField.class, 0).setString("Uma U");
		// Unticks entry 0 of both choice groups; after the restart isSelected(0) must still be
		// false, showing they were saved.
		item(ChoiceGroup.class, 0).setSelectedIndex(0, false);
		item(ChoiceGroup.class, 1).setSelectedIndex(0, false);
		progress(M[0], M[68]);
		waitFor(M[100]);
		waitFor(Canvas.class);
		waitFor("Uma U");
		// saved: the next start of the program shows them in the form again
		LoginTest.exit();
		StartTest.type(StartTest.login("settings"), "uma", "uma123");
		fire(M[33]); // the token is stored: no licence terms
		waitFor(M[15], M[16], M[17], M[18], "Uma U");
		fire(M[109]);
		waitFor(M[109], "Uma U");
		assertFalse(item(ChoiceGroup.class, 0).isSelected(0));
		assertFalse(item(ChoiceGroup.class, 1).isSelected(0));
	}

	@Test
	public void helpShowsTheQuickStart() throws Exception {
		login("help", "vera");
		fire(M[136]);
		waitFor(M[129], M[130], M[131], M[132], M[133], M[134], M[153]);
		fire(M[0]);
		waitFor(Canvas.class);
	}

	@Test
	public void keysOfTheContactList() throws Exception {
		login("keys", "walt");
		// Each pair is a label and a number that key 0 shows; three presses cycle through them and
		// the fourth shows M[199].
		String[][] modes = { { M[47], "10" }, { M[48], "20" }, { M[49], "60" } };
		for (String[] m : modes) {
			key(Canvas.KEY_NUM0);
			waitFor(M[50], m[0], M[51], m[1], M[52]);
			fire(M[0]);
			waitFor(Canvas.class);
		}
		key(Canvas.KEY_NUM0);
		waitFor(M[199]);
		fire(M[0]);
		waitFor(Canvas.class);
		// Key # alternates between two notices, M[54] and then M[53].
		key(Canvas.KEY_POUND);
		waitFor(M[54]);
		waitFor(Canvas.class);
		key(Canvas.KEY_POUND);
		waitFor(M[53]);
		waitFor(Canvas.class);
		key(Canvas.KEY_STAR);
		waitFor(M[113], M[114]);
		fire(M[1]);
		waitFor(Canvas.class);
		// 9 expands all groups, 7 pages down past the first group, 1 back, 3 collapses all
		key(Canvas.KEY_NUM9);
		waitFor(M[15], "Erin");
		key(Canvas.KEY_NUM7);
		String down = text(current());
		assertFalse(down, down.contains(M[15]));
		key(Canvas.KEY_NUM1);
		waitFor(M[15], "Erin");
		key(Canvas.KEY_NUM3);
		String collapsed = text(current());
		assertFalse(collapsed, collapsed.contains("Erin"));
		// RIGHT shows the next tab (its own commands), LEFT the contact list again
		key(RIGHT);
		assertFalse(has(M[57]));
		key(LEFT);
		assertTrue(has(M[57]));
	}

	@Test
	public void logOutWhileChattingAsksThenShowsTheLoginForm() throws Exception {
		Peer yves = Peer.login("yves@hotmail.com", "yves123");
		login("logout", "xena");
		yves.message("xena@hotmail.com", "hi");
		waitFor(M[15] + "(1)");
		// Clearing after a poll keeps the earlier presence out, so the unavailable stanza waited
		// for below comes from this logout.
		yves.poll();
		yves.received.setLength(0);
		fire(M[60]);
		waitFor(M[141]);
		progress(M[0], M[67]);
		waitFor(M[72]);
		waitFor(M[22], M[27]);
		yves.waitFor("<presence from='" + Peer.jid("xena@hotmail.com") + "' type='unavailable'/>");
	}

	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception {
		Peer yves = Peer.login("yves@hotmail.com", "yves123");
		login("exit2", "yuri");
		// Waits for yuri's available presence before clearing, so it cannot arrive late and mix
		// with the stanzas that follow.
		yves.waitFor("<presence from='" + Peer.jid("yuri@hotmail.com") + "'><status>");
		yves.received.setLength(0);
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		fire(M[31]);
		waitFor(M[150]);
		progress(M[0], M[69]);
		// A null context for the MIDlet taken before exiting means it has ended.
		waitUntil("the MIDlet's exit", () -> MIDletBridge.getMIDletContext(m) == null);
		yves.waitFor("<presence from='" + Peer.jid("yuri@hotmail.com") + "' type='unavailable'/>");
	}

	@Test
	public void signedInElsewhereReturnsToTheLoginForm() throws Exception {
		login("elsewhere", "zack");
		// A second sign-in of the same account from a Peer ends the phone's session, which shows
		// M[73] and then the login form.
		Peer.login("zack@hotmail.com", "zack123");
		waitFor(M[73]);
		waitFor(M[22], M[27]);
	}
}
