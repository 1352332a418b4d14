package pica;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The splash screen displayed when the midlet is launched.
 * The application's logo is shown in the middle of the screen.
 * After 3 seconds or a key press, the main screen is shown.
 */
public final class MainScreen extends Canvas implements Runnable {
	private String tagline = Pica.messages[169];

	public MainScreen() {
		Pica.screenWidth = getWidth();
		Pica.screenHeight = getHeight();
	}

	public final void run() {
		try {
			synchronized (this) {
				this.wait(3000L);
			}
		} catch (InterruptedException ex) {
		}
		Pica.showLoginScreen();
	}

	public final void show() {
		new Thread(this).start();
	}

	public final void paint(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, Pica.screenWidth, Pica.screenHeight);
		g.drawImage(Pica.logoImage,
					Pica.screenWidth
							- Pica.logoImage.getWidth() >> 1,
					Pica.screenHeight
							- Pica.logoImage.getHeight() >> 1,
					Graphics.TOP | Graphics.LEFT);
		g.setColor(0, 0, 0);
		g.setFont(Pica.font);
		g.drawString(this.tagline,
				Pica.screenWidth
						- Pica.font.stringWidth(this.tagline) >> 1,
				Pica.screenHeight / 2
						+ Pica.logoImage.getHeight() / 2
						+ 8, Graphics.TOP | Graphics.LEFT);
	}

	public final void keyPressed(int keyCode) {
		synchronized (this) {
			this.notify();
		}
	}
}
