package pica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pica.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Issue "The text editor and its T9 Pinyin input": the compose screen of a real chat. */
public class EditorTest {
	static final String[] M = Pica.messages;
	static final int STAR = '*', POUND = '#', CLEAR = -8, MENU = -6;

	/** Logs alice in with bob online, opens the chat with Bob and its compose screen; returns bob. */
	static Peer compose(String suite) throws Exception {
		Peer bob = Peer.login("bob@hotmail.com", "bob123");
		gateway().markSubscribed("alice@hotmail.com");
		StartTest.type(StartTest.login(suite), "alice", "alice123");
		fire(M[33]);
		for (int i = 0; i < 150 && !(current() instanceof Canvas); i++) {
			if (text(current()).contains(M[38])) {
				fire(M[40]);
			}
			Thread.sleep(100);
		}
		waitFor(M[16] + "(1)");
		key(DOWN);
		key(FIRE); // opens the group of online contacts
		key(DOWN);
		key(FIRE); // Bob: his chat page
		waitFor(M[93], "Bob");
		key(FIRE); // its compose screen
		waitFor(M[95] + "Bob", "0/256");
		return bob;
	}

	static void keys(String digits) {
		for (char c : digits.toCharArray()) {
			key(c);
		}
	}

	/** Waits until the editor holds length characters (keys are handled on the phone's own thread); returns its text. */
	static String typed(int length) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (typed().length() != length && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return typed();
	}

	/** The text in the editor: the characters painted before its title. */
	static String typed() {
		String b = ChatTest.paintedBefore(M[95] + "Bob");
		return b.substring(0, b.length() - 1);
	}

	@Test
	public void starCyclesTheInputModesAndTheBarShowsThem() throws Exception {
		compose("ed-modes");
		assertTrue(text(current()).contains(M[165])); // starts in Pinyin
		String[] labels = { "abc", "ABC", "123" };
		for (String l : labels) {
			key(STAR);
			waitFor(l, "0/256");
		}
		key(STAR);
		waitFor(M[164], M[85], "@"); // symbols: the grid and its bar
		key(STAR);
		waitFor(M[165], "0/256", M[95] + "Bob"); // Pinyin again
		String t = text(current());
		assertTrue(t, !t.contains("123") && !t.contains(M[85]));
	}

	@Test
	public void digitsLettersSpaceZeroClearAndCaretKeys() throws Exception {
		compose("ed-keys");
		key(STAR); // abc
		keys("44");
		typed(1);
		Thread.sleep(1500); // the multi-tap pause ends the letter
		keys("444");
		key(POUND);
		key(STAR); // ABC
		keys("2");
		assertEquals("hi A", typed(4));
		key(STAR); // 123
		keys("1230");
		assertEquals("hi A1230", typed(8));
		key(CLEAR);
		assertEquals("hi A123", typed(7));
		key(LEFT);
		key(LEFT);
		keys("9");
		key(RIGHT);
		keys("8");
		assertEquals("hi A19283", typed(9));
		for (int i = 0; i < 60; i++) {
			keys("5");
		}
		typed(69);
		key(UP); // a line up, same column
		keys("7");
		String t = typed(70);
		int up = t.indexOf('7');
		assertTrue(t, up > 9 && up < t.length() - 5);
		key(DOWN);
		keys("6");
		t = typed(71);
		assertTrue(t, t.indexOf('6') > up + 5);
	}

	@Test
	public void symbolGridSelectInsertsTheChosenSymbol() throws Exception {
		compose("ed-symbols");
		for (int i = 0; i < 4; i++) {
			key(STAR);
		}
		waitFor(M[164], M[85], ".", ",", "?");
		key(RIGHT);
		key(RIGHT);
		key(FIRE); // the third symbol, back to letters
		waitFor("abc", "1/256");
		assertEquals("?", typed(1));
	}

	@Test
	public void pinyinKeysNarrowSyllablesPickOneAndCommitACharacter() throws Exception {
		compose("ed-pinyin");
		keys("646");
		waitFor("min", "nin", "ming", "ning");
		key(CLEAR); // a digit back: 64 offers ni, mi ...
		waitFor("ni", "mi", "mian");
		keys("6");
		waitFor("min", "nin");
		key(RIGHT); // nin
		waitFor("您", "恁"); // the characters of the chosen syllable
		key(DOWN); // moves to them: only that syllable stays shown
		for (int i = 0; i < 100 && text(current()).contains("min"); i++) {
			Thread.sleep(50);
		}
		String t = text(current());
		assertTrue(t, t.contains("nin") && !t.contains("min"));
		key(CLEAR); // back to the syllables
		waitFor("min", "nin");
		key(FIRE); // characters
		key(FIRE); // commit
		assertEquals("您", typed(1));
		assertTrue(text(current()).contains("1/256"));
	}

	@Test
	public void syllableChoiceStaysWithinTheTypedDigits() throws Exception {
		compose("ed-range");
		keys("3");
		key(LEFT); // already on "e", the first syllable of 3
		key(FIRE);
		key(FIRE);
		assertEquals("蛾", typed(1)); // the first character of "e"
		keys("2");
		for (int i = 0; i < 4; i++) {
			key(RIGHT); // a, ba, ca, bai, then cai opens the next four
		}
		keys("2"); // 22 offers ba first
		key(FIRE);
		key(FIRE);
		assertEquals("蛾芭", typed(2)); // the first character of "ba"
	}

	@Test
	public void sendDeliversTheWrittenText() throws Exception {
		Peer bob = compose("ed-send");
		keys("646");
		key(RIGHT);
		key(FIRE);
		key(FIRE);
		keys("94");
		key(FIRE);
		key(FIRE); // 您, then 昔, the first character of "xi"
		key(STAR); // abc
		keys("4");
		key(POUND);
		assertEquals("您昔g ", typed(4));
		Thread.sleep(400); // the compose screen ignores commands in its first 300 ms
		key(MENU); // the menu opens on its first item, Send
		key(FIRE);
		bob.waitFor("<body>您昔g");
	}
}
