package pica;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test harness: starts the real MIDlet pica.Pica in headless MicroEmulator, in a class loader of
 * its own for each start (fresh statics; the record store lives in files under the suite name),
 * and acts on it as a user does: reads the current screen, fires its commands, presses keys.
 */
public final class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	private Phone() {
	}

	/** Record stores are files under the suite name; this keeps each test run's stores apart. */
	private static final String RUN = "-" + System.currentTimeMillis();

	private static gateway.GatewayServer gateway;

	/** The gateway stand-in of this test JVM, started on a free loopback port. */
	public static synchronized gateway.GatewayServer gateway() throws Exception {
		if (gateway == null) {
			gateway = new gateway.GatewayServer(0);
			gateway.start();
			System.setProperty("wireless.messaging.sms.smsc", "+10000000");
			org.microemu.app.ui.Message.addListener((level, title, text, t) -> {
				if (text != null && text.startsWith(PLATFORM)) {
					platformRequests.add(text.substring(PLATFORM.length()));
				}
			});
		}
		return gateway;
	}

	/**
	 * Starts the MIDlet with a record store named suite, the settings that point it at the gateway
	 * stand-in, and the given further JAD attributes ("Name: value" lines).
	 */
	public static MIDlet start(String suite, String... attributes) throws Exception {
		// A thread of the last MIDlet that is still running can call notifyDestroyed, and the
		// emulator then starts its Launcher in place of this start's MIDlet.
		waitUntil("the last MIDlet's threads to end", () -> !org.microemu.app.util.MIDletThread.hasRunningThreads(null));
		String at = "127.0.0.1:" + gateway().port();
		File jad = File.createTempFile("pica", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-Name: " + suite + RUN + "\nMIDlet-Vendor: test\nMIDlet-Version: 1.0\n");
		w.write("Proxy-Url: http://" + at + "\nDispatch-Host: " + at + "\nAd-Host: " + at + "\n");
		for (String a : attributes) {
			w.write(a + "\n");
		}
		w.close();
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		// What org.microemu.app.Headless.main does, plus the suite name that names the folder of the
		// record stores (else every start shares "suite-null").
		java.lang.reflect.Field f = org.microemu.app.Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		org.microemu.app.Common common = (org.microemu.app.Common) f.get(new org.microemu.app.Headless());
		common.initParams(new ArrayList<String>(java.util.Arrays.asList("--rms", "file", "--appclasspath",
				System.getProperty("pica.classes", new File("target/classes").getAbsolutePath()), "--propertiesjad", jad.getPath(), "pica.Pica")),
				new org.microemu.app.util.DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				org.microemu.device.j2se.J2SEDevice.class);
		org.microemu.app.launcher.Launcher.setSuiteName(suite + RUN);
		common.initMIDlet(true);
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m != null && m != before && m.getClass().getName().equals("pica.Pica") && Display.getDisplay(m).getCurrent() != null) {
				return m;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the MIDlet did not show a screen");
	}

	private static final String PLATFORM = "MIDlet requests that the device handle the following URL: ";

	/** The URLs the MIDlet handed to the platform (MIDlet.platformRequest: browser, "tel:"), in order. */
	public static final List<String> platformRequests = new java.util.concurrent.CopyOnWriteArrayList<String>();

	/** Makes the phone refuse (true) or handle (false) the MIDlet's platform requests. */
	public static void refusePlatformRequests(final boolean refuse) {
		final org.microemu.MicroEmulator host = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(Phone.class.getClassLoader(),
				new Class<?>[] { org.microemu.MicroEmulator.class }, (proxy, m, args) -> {
					if (refuse && m.getName().equals("platformRequest")) {
						throw new IllegalStateException("no handler for " + args[0]);
					}
					try {
						return m.invoke(host, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						throw e.getCause();
					}
				}));
	}

	public static Displayable current() {
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		return m == null ? null : Display.getDisplay(m).getCurrent();
	}

	private static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Waits until done holds; what names it in the failure. */
	public static void waitUntil(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("never saw " + what + "; visits " + gateway().visits() + ", platform " + platformRequests);
			}
			Thread.sleep(50);
		}
	}

	/** Waits until the current screen's text contains all the given parts; returns that screen. */
	public static Displayable waitFor(String... parts) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		String text = "";
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			text = text(d);
			boolean all = d != null;
			for (String p : parts) {
				all &= text.contains(p);
			}
			if (all && current() == d) { // a canvas is read by painting whatever is current
				return d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("screen never showed " + java.util.Arrays.toString(parts) + "; it shows: " + text);
	}

	/** Waits until the current screen is of the given type. */
	public static <T> T waitFor(Class<T> type) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			Displayable d = current();
			if (type.isInstance(d)) {
				return type.cast(d);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("screen never became a " + type.getSimpleName() + "; it is " + text(current()));
	}

	@SuppressWarnings("unchecked")
	public static List<Command> commands(Displayable d) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return new ArrayList<Command>((Vector<Command>) m.invoke(d));
	}

	/** Fires the command with this label on the current screen through its CommandListener. */
	public static void fire(String label) throws Exception {
		Displayable d = current();
		for (Command c : commands(d)) {
			if (c.getLabel().equals(label)) {
				access().commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + text(d));
	}

	public static void key(int keyCode) {
		access().keyPressed(keyCode);
		access().keyReleased(keyCode);
		settle();
	}

	/** Waits (at most 5 s) until the MIDlet's event thread has handled the events posted so far. */
	public static void settle() {
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		try {
			done.await(5, java.util.concurrent.TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	public static void pointer(int x, int y) {
		access().pointerPressed(x, y);
		access().pointerReleased(x, y);
	}

	/**
	 * Presses at x, y, drags the finger to x, toY in 2-pixel steps and lets go there. Each step
	 * waits until it is handled (MicroEmulator merges drag events still waiting).
	 */
	public static void drag(int x, int y, int toY) {
		access().pointerPressed(x, y);
		for (int step = y < toY ? 2 : -2; y != toY; ) {
			y = Math.abs(toY - y) < 2 ? toY : y + step;
			access().pointerDragged(x, y);
			settle();
		}
		access().pointerReleased(x, toY);
		settle();
	}

	/** Everything a user can read on the screen: title, texts, labels, alert text, canvas strings. */
	public static String text(Displayable d) {
		if (d == null) {
			return "";
		}
		StringBuilder b = new StringBuilder();
		if (d.getTitle() != null) {
			b.append(d.getTitle()).append('\n');
		}
		if (d instanceof Alert) {
			b.append(((Alert) d).getString()).append('\n');
		} else if (d instanceof Form) {
			Form f = (Form) d;
			for (int i = 0; i < f.size(); i++) {
				Item item = f.get(i);
				if (item.getLabel() != null) {
					b.append(item.getLabel()).append('\n');
				}
				if (item instanceof StringItem && ((StringItem) item).getText() != null) {
					b.append(((StringItem) item).getText()).append('\n');
				} else if (item instanceof TextField) {
					b.append(((TextField) item).getString()).append('\n');
				} else if (item instanceof Choice) {
					Choice c = (Choice) item;
					for (int j = 0; j < c.size(); j++) {
						b.append(c.getString(j)).append('\n');
					}
				}
			}
		} else if (d instanceof Choice) {
			Choice c = (Choice) d;
			for (int j = 0; j < c.size(); j++) {
				b.append(c.getString(j)).append('\n');
			}
		} else if (d instanceof Canvas) {
			Screen s = paint();
			for (String t : s.strings) {
				b.append(t).append('\n');
			}
		}
		return b.toString();
	}

	/** Paints the current canvas into a recording Graphics. */
	public static Screen paint() {
		Screen g = new Screen();
		try {
			access().paint(g);
		} catch (RuntimeException e) {
			g.strings.add("paint failed: " + e);
		}
		return g;
	}

	/** A Graphics that records what is drawn on it. */
	public static final class Screen extends Graphics {
		public final List<String> strings = new ArrayList<String>();
		public final List<Image> images = new ArrayList<Image>();
		/** Strings and images in the order drawn; an image as "[image sx,sy]", sx,sy the point of it at the clip's corner (the cell of an icon strip). */
		public final List<String> log = new ArrayList<String>();
		/** The x of each drawString, in the order drawn. */
		public final List<Integer> stringX = new ArrayList<Integer>();
		private int cx, cy, cw = 10000, ch = 10000, color, tx, ty;
		private javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getDefaultFont();

		public void drawString(String s, int x, int y, int a) {
			strings.add(s);
			log.add(s);
			stringX.add(x);
		}

		public void drawSubstring(String s, int o, int l, int x, int y, int a) {
			strings.add(s.substring(o, o + l));
		}

		public void drawChars(char[] c, int o, int l, int x, int y, int a) {
			strings.add(new String(c, o, l));
		}

		public void drawChar(char c, int x, int y, int a) {
			strings.add(String.valueOf(c));
		}

		public void drawImage(Image i, int x, int y, int a) {
			images.add(i);
			log.add("[image " + (cx - x) + "," + (cy - y) + "]");
		}

		public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) {
			images.add(i);
		}

		public void setClip(int x, int y, int w, int h) {
			cx = x; cy = y; cw = w; ch = h;
		}

		public void clipRect(int x, int y, int w, int h) {
			int x2 = Math.min(cx + cw, x + w), y2 = Math.min(cy + ch, y + h);
			cx = Math.max(cx, x); cy = Math.max(cy, y); cw = Math.max(0, x2 - cx); ch = Math.max(0, y2 - cy);
		}

		public void fillRect(int x, int y, int w, int h) { }
		public void drawRect(int x, int y, int w, int h) { }
		public void drawLine(int x, int y, int x2, int y2) { }
		public void drawArc(int x, int y, int w, int h, int s, int a) { }
		public void fillArc(int x, int y, int w, int h, int s, int a) { }
		public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { }
		public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { }
		public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) { }
		public void drawRGB(int[] d, int o, int l, int x, int y, int w, int h, boolean a) { }
		public void translate(int x, int y) { tx += x; ty += y; }
		public int getTranslateX() { return tx; }
		public int getTranslateY() { return ty; }
		public void setStrokeStyle(int s) { }
		public int getStrokeStyle() { return SOLID; }
		public void setGrayScale(int v) { }
		public int getGrayScale() { return 0; }
		public int getRedComponent() { return (color >> 16) & 255; }
		public int getGreenComponent() { return (color >> 8) & 255; }
		public int getBlueComponent() { return color & 255; }
		public int getClipX() { return cx; }
		public int getClipY() { return cy; }
		public int getClipWidth() { return cw; }
		public int getClipHeight() { return ch; }
		public void setColor(int c) { color = c; }
		public void setColor(int r, int g, int b) { color = (r << 16) | (g << 8) | b; }
		public int getColor() { return color; }
		public void setFont(javax.microedition.lcdui.Font f) { font = f == null ? javax.microedition.lcdui.Font.getDefaultFont() : f; }
		public javax.microedition.lcdui.Font getFont() { return font; }
	}
}
