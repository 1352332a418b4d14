package pica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pica.Phone.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Issue "Gateway stand-in and logging in: from the login form to the contact list". */
public class LoginTest {
	static final String[] M = Pica.messages;

	/** Starts the program, types name and password, logs in and accepts the licence terms. */
	static void logIn(String suite, String name, String password) throws Exception {
		Form form = StartTest.login(suite);
		StartTest.type(form, name, password);
		fire(M[33]);
		waitFor(M[38], M[39]);
		fire(M[40]);
	}

	/** The list as painted: strings and "[image sx,sy]" cells in drawing order, one string. */
	static String painted() {
		return String.join("\n", paint().log);
	}

	@Test
	public void subscribedAccountSeesItsContactListAndPresenceChangesMoveContacts() throws Exception {
		gateway().markSubscribed("alice@hotmail.com");
		logIn("roster", "alice", "alice123");
		waitFor(Canvas.class);
		waitFor(M[15] + "(0)", M[16] + "(0)", M[17] + "(2)", M[18] + "(1)");
		key('9'); // expands all groups
		waitFor("Bob", "Carol");
		// offline contacts (icon cell 168) show their roster names, the blocked one cell 192
		String list = painted();
		assertTrue(list, list.contains("[image 168,0]\nBob") && list.contains("[image 168,0]\nCarol"));
		key('7'); // page down
		waitFor("Dave");
		list = painted();
		assertTrue(list, list.contains("[image 192,0]\nDave"));
		key('1'); // page up

		Peer bob = Peer.login("bob@hotmail.com", "bob123");
		waitFor(M[16] + "(1)", M[17] + "(1)");
		list = painted();
		assertTrue(list, list.contains("[image 96,0]\nBob"));
		bob.logout();
		waitFor(M[16] + "(0)", M[17] + "(2)");
	}

	@Test
	public void progressScreenShowsLoggingInWithTheSpinnerAndCancelReturnsToTheForm() throws Exception {
		gateway().markSubscribed("alice@hotmail.com");
		gateway().setDispatchDelay(3000);
		try {
			logIn("cancel", "alice", "alice123");
			waitFor(M[61]);
			Image frame = paint().images.get(0);
			Thread.sleep(400);
			assertTrue("the spinner turns", paint().images.get(0) != frame);
			fire(M[1]);
			Form form = (Form) waitFor(M[22], M[27]);
			Thread.sleep(4000); // the dispatch has answered: the login goes no further
			assertTrue(text(current()), current() == form);
		} finally {
			gateway().setDispatchDelay(0);
		}
	}

	@Test
	public void unsubscribedAccountIsOfferedTheSubscriptionSms() throws Exception {
		String prompt = M[19] + "zoe@hotmail.com" + M[152];
		logIn("subscribe", "zoe", "zoe123");
		waitFor(prompt);
		fire(M[1]);
		waitFor(M[22], M[27]);
		fire(M[33]);
		waitFor(M[38], M[39]);
		fire(M[40]);
		waitFor(prompt);
		fire(M[0]); // sends the SMS
		waitFor(M[22], M[27]);
		String[] sms = gateway().receivedSms().get(gateway().receivedSms().size() - 1);
		assertEquals("10000000 PICA", sms[0] + " " + sms[1]);
		// a phone that cannot send it shows how to send it by hand
		String port = System.clearProperty("gateway.port");
		try {
			fire(M[33]);
			waitFor(M[38], M[39]);
			fire(M[40]);
			waitFor(prompt);
			fire(M[0]);
			waitFor(M[172] + "PICA" + M[173] + "10000000");
			fire(M[1]); // closes it
			waitFor(M[22], M[27]);
		} finally {
			System.setProperty("gateway.port", port);
		}
	}

	@Test
	public void dispatchNoticesComeOneAfterAnotherThenTheUpgradeOffer() throws Exception {
		gateway().markSubscribed("alice@hotmail.com");
		gateway().setNotices("first notice", "second notice", "third notice");
		gateway().setUpgrade("9.9", "http://127.0.0.1/pica.jad");
		try {
			logIn("notices", "alice", "alice123");
			for (String notice : new String[] { "first notice", "second notice", "third notice" }) {
				waitFor(M[44], notice);
				fire(M[0]);
			}
			waitFor(M[42], M[43]);
			fire(M[1]); // goes on without upgrading
			waitFor(M[15], M[16], M[17], M[18]);
		} finally {
			gateway().setNotices();
			gateway().setUpgrade(null, null);
		}
	}

	@Test
	public void upgradeOfferWithoutAnAddressIsSkippedAndTheLoginGoesOn() throws Exception {
		gateway().markSubscribed("alice@hotmail.com");
		gateway().setUpgrade("9.9", "");
		try {
			logIn("upgrade", "alice", "alice123");
			waitFor(M[15], M[16], M[17], M[18]);
		} finally {
			gateway().setUpgrade(null, null);
		}
	}

	@Test
	public void wrongPasswordShowsTheGatewaysErrorAndTheForm() throws Exception {
		gateway().markSubscribed("alice@hotmail.com");
		logIn("wrong", "alice", "wrong");
		assertTrue(((Alert) waitFor(M[98])).getString().length() > 0);
		fire(Alert.DISMISS_COMMAND.getLabel());
		waitFor(M[22], M[27]);
	}

	@Test
	public void sessionTheGatewayDropsEndsAtOnceWithItsErrorAndTheForm() throws Exception {
		gateway().markSubscribed("alice@hotmail.com");
		logIn("dropped", "alice", "alice123");
		waitFor(M[15], M[16], M[17], M[18]);
		gateway().expireSessions("alice@hotmail.com");
		// the next poll gets <jerror>: no retries; signed in (login sent), its text shows, not messages[99]
		Alert alert = (Alert) waitFor(M[98]);
		assertTrue(alert.getString(), alert.getString().length() > 0 && !alert.getString().equals(M[99]));
		fire(Alert.DISMISS_COMMAND.getLabel());
		waitFor(M[22], M[27]);
	}

	@Test
	public void rememberedPasswordAndAutomaticSignInAreRestoredAtTheNextStart() throws Exception {
		gateway().markSubscribed("carol@msn.com");
		Form form = StartTest.login("remember");
		choose(form, 0, 1); // @msn.com
		StartTest.type(form, "carol", "carol123");
		choose(form, 4, 0); // remember my password
		waitFor(M[46]); // the safety note
		fire(M[0]);
		waitFor(M[22], M[27]);
		fire(M[33]);
		waitFor(M[38], M[39]);
		fire(M[40]);
		waitFor(M[15], M[16], M[17], M[18]);
		exit();

		form = StartTest.login("remember");
		assertEquals(1, ((ChoiceGroup) form.get(0)).getSelectedIndex());
		assertEquals("carol", ((TextField) form.get(1)).getString());
		assertEquals("carol123", ((TextField) form.get(3)).getString());
		assertTrue(((ChoiceGroup) form.get(4)).isSelected(0) && !((ChoiceGroup) form.get(5)).isSelected(0));
		choose(form, 5, 0); // sign me in automatically
		fire(M[33]); // the token is stored: no licence terms
		waitFor(M[15], M[16], M[17], M[18]);
		exit();

		start("remember");
		waitFor(M[169]);
		key(FIRE);
		waitFor(M[15], M[16], M[17], M[18]); // without the form
	}

	/** Selects (ticks) entry i of the choice at index item of the form, as the user does. */
	static void choose(Form form, int item, int i) {
		ChoiceGroup c = (ChoiceGroup) form.get(item);
		c.setSelectedIndex(i, true);
		c.notifyStateChanged();
	}

	/** Exit from the contact list, confirmed; waits until the MIDlet has ended. */
	static void exit() throws Exception {
		javax.microedition.midlet.MIDlet m = org.microemu.MIDletBridge.getCurrentMIDlet();
		fire(M[31]);
		waitFor(M[35]);
		fire(M[0]);
		waitUntil("the MIDlet's exit", () -> org.microemu.MIDletBridge.getMIDletContext(m) == null);
	}
}
