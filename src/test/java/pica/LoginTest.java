package pica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pica.Phone.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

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

	@Test
	public void subscribedAccountSeesItsContactListWithGroupsAndPresence() throws Exception {
		gateway().markSubscribed("alice@hotmail.com");
		logIn("roster", "alice", "alice123");
		Canvas list = waitFor(Canvas.class);
		waitFor(M[16], M[17], M[18], "bob@hotmail.com", "carol@msn.com", "dave@example.com");
	}
}
