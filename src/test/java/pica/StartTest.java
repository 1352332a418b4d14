/*
 * Drives the program's start as a user would, through Phone. Each test starts the MIDlet under its
 * own suite name, so record stores don't carry over between tests. It presses FIRE on the splash
 * canvas, fires form commands by their labels from Pica.messages, and waits for each next screen
 * by its text.
 */
package pica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pica.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue "Build, CI and the program's start": splash, login form, about, checks, licence, exit. */
public class StartTest {
	static final String[] M = Pica.messages;

	/** Starts the program and presses a key on the splash; returns the login form. */
	static Form login(String suite) throws Exception {
		start(suite);
		// For a canvas, the screen text comes from painting it into Phone's recording Graphics.
		Displayable splash = waitFor(M[169]);
		assertTrue(splash instanceof Canvas);
		key(FIRE);
		return (Form) waitFor(M[22], M[23], M[25], M[27]);
	}

	static void type(Form form, String name, String password) {
		((TextField) form.get(1)).setString(name);
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof TextField && M[27].equals(form.get(i).getLabel())) {
				((TextField) form.get(i)).setString(password);
			}
		}
	}

	@Test
	public void splashThenLoginFormWithItsChoicesAndCommands() throws Exception {
		Form form = login("start");
		String text = text(form);
		for (int i = 28; i <= 30; i++) {
			assertTrue(text, text.contains(M[i]));
		}
		assertTrue(text.contains("@hotmail.com"));
		assertEquals(3, commands(form).size());
		for (int i = 31; i <= 33; i++) {
			boolean found = false;
			for (javax.microedition.lcdui.Command c : commands(form)) {
				found |= c.getLabel().equals(M[i]);
			}
			assertTrue(M[i], found);
		}
	}

	@Test
	public void aboutShowsTheVersionAndOkReturns() throws Exception {
		Form form = login("about");
		fire(M[32]);
		waitFor(M[34]);
		fire(M[0]);
		// The == check proves the very same Form object came back, not a new one.
		assertTrue(waitFor(M[22], M[27]) == form);
	}

	@Test
	public void loginChecksThePasswordAndTheName() throws Exception {
		Form form = login("checks");
		type(form, "alice", "");
		fire(M[33]);
		waitFor(M[36]);
		fire(M[0]);
		waitFor(M[22], M[27]);
		// This attempt has a password, so a different message, M[45], is awaited for the name with
		// '{'.
		type(form, "al{ce", "secret");
		fire(M[33]);
		waitFor(M[45]);
	}

	@Test
	public void licenceTermsAndDeclineReturnsToTheForm() throws Exception {
		Form form = login("licence");
		type(form, "alice", "secret");
		fire(M[33]);
		waitFor(M[38], M[39]);
		fire(M[41]);
		assertTrue(waitFor(M[22], M[27]) == form);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		login("exit");
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		fire(M[31]);
		// The MIDlet counts as ended once the bridge has no context for it; waitUntil polls for up
		// to 15 s.
		waitUntil("the MIDlet's exit", () -> MIDletBridge.getMIDletContext(m) == null);
	}
}
