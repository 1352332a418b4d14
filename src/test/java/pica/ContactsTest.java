package pica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pica.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Issue "Contact management, presence, settings, keys, log out and exit". */
public class ContactsTest {
	static final String[] M = Pica.messages;

	/** Logs in a subscribed account from a fresh start; returns the contact list canvas. */
	static Canvas login(String suite, String name) throws Exception {
		gateway().markSubscribed(name + "@hotmail.com");
		Form form = StartTest.login(suite);
		StartTest.type(form, name, name + "123");
		fire(M[33]);
		waitFor(M[38], M[39]);
		fire(M[40]);
		return waitFor(Canvas.class);
	}

	@Test
	public void probe() throws Exception {
		Canvas c = login("probe", "alice");
		for (int i = 0; i < 20; i++) {
			Thread.sleep(1000);
			System.out.println("PROBE " + current() + " " + text(current()).replace('\n', '|'));
			System.out.println("PROBE cmds " + (current() == null ? "" : commands(current()).size()));
		}
	}
}
