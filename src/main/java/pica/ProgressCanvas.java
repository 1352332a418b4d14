/*
 * Shows a status message and an eight-frame spinner while a network action runs, and watches
 * shared Pica state to decide when to leave. setState picks the message and whether a cancel
 * command is offered. start launches a thread whose run loop advances the frame every 200 ms and
 * repaints. The loop also reacts to a timeout, to a finished logout or to a notifier in state -1,
 * and it ends once another screen is current.
 */
package pica;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws a spinning progress indicator while an operation runs.
 */
public final class ProgressCanvas extends Canvas implements Runnable,
		CommandListener {

	private boolean running;

	private String message = "";

	/**
	 * State code set by setState; 0 (login) is the only code that keeps the cancel command
	 * attached.
	 */
	private int state;
	/**
	 * Screen named in the timeout alert for every state other than login.
	 */
	private Displayable returnScreen;

	public boolean cancelled;

	private int frame;
	private Command cancelCommand;

	public ProgressCanvas() {
		try {
			this.cancelCommand = new Command("取消",
					Command.BACK, 0);
			// State defaults to 0, so a new canvas starts with the login message and the cancel
			// command.
			this.updateForState();
		} catch (Exception ex) {
		}
	}

	public final void start() {
		this.running = true;
		new Thread(this).start();
	}

	private void updateForState() throws Exception {
		this.cancelled = false;
		this.frame = 0;
		switch (this.state) {
		case 0:
			this.message = "正在登录...";
			if (this.cancelCommand != null) {
				// Removing before adding keeps the command from being attached twice when the
				// login state is shown again.
				this.removeCommand(this.cancelCommand);
			}
			this.addCommand(this.cancelCommand);
			this.setCommandListener(this);
			return;
			
		case 3:
			this.message = "正在添加联系人..";
			if (this.cancelCommand != null) {
				this.removeCommand(this.cancelCommand);
				return;
			}
			break;
		case 4:
			this.message = "正在删除联系人...";
			if (this.cancelCommand != null) {
				this.removeCommand(this.cancelCommand);
				return;
			}
			break;

		case 6:
			this.message = "正在注销...";
			if (this.cancelCommand != null) {
				this.removeCommand(this.cancelCommand);
				return;
			}
			break;

		case 7:
			this.message = "正在改变设置...";
			if (this.cancelCommand != null) {
				this.removeCommand(this.cancelCommand);
				return;
			}
			break;

		case 8:
			this.message = "正在退出...";
			if (this.cancelCommand != null) {
				this.removeCommand(this.cancelCommand);
				return;
			}
			break;

		case 9:
			this.message = "取消登录...";
			if (this.cancelCommand != null) {
				this.removeCommand(this.cancelCommand);
				return;
			}
			break;
		}
	}

	public final void setState(int state, Displayable returnScreen) {
		this.state = state;
		this.returnScreen = returnScreen;
		try {
			this.updateForState();
		} catch (Exception ex) {
		}
	}

	/**
	 * Runs on the thread made by start; each pass sleeps, advances the spinner, checks shared Pica
	 * state and repaints.
	 */
	public final void run() {
		int ticks = 0;
		while (running) {
			// after 400 ticks of 200 ms the operation is treated as timed out
			if (++ticks > 400) {
				if (state == 0) {
					Pica.showErrorAlert("登录超时，请稍后再试。",
							Pica.loginScreen);
					try {
						Pica.worker.finishSession(true);
					} catch (Exception ex2) {
					}
				} else {
					Pica.showErrorAlert("对不起，您的操作未能完成，请稍后再试.",
							returnScreen);
				}
			}
			try {
				Thread.sleep(200L);
			} catch (Exception ex2) {
			}

			++frame;
			if (frame > 7) {
				frame = 0;
			}

			// Any other current screen, such as an alert shown by the checks below, clears running
			// and ends the loop.
			if (!(Pica.display.getCurrent() instanceof ProgressCanvas)) {
				running = false;
			} else {
				// With presence 16 and a logout sent, the MIDlet exits only once the worker queue
				// is empty and the worker is stopping.
				if (Pica.presence == 16) {
					if (Pica.logoutSent && Pica.worker.queue.isEmpty()
							&& Pica.worker.stopping) {
						try {
							Pica.worker.aborted = true;
							Pica.instance.notifyDestroyed();
							return;
						} catch (Exception ex3) {
						}
					}
				} else if (Pica.logoutSent && Pica.logoutConfirmed) {
					Pica.showInfoAlert("注销成功", 3000, Pica.loginScreen);
					try {
						Pica.worker.finishSession(true);
					} catch (Exception ex2) {
					}
				}
				// Notifier state -1 aborts the worker and returns to the login screen.
				if (Pica.notifier.state == -1) {
					running = false;
					Pica.worker.aborted = true;
					Pica.display.setCurrent(Pica.loginScreen);
				}
			}
			this.repaint();
		}
	}

	public final void paint(Graphics graphics) {
		// white background
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, Pica.screenWidth, Pica.screenHeight);
		graphics.setColor(0);
		graphics.setFont(Pica.font);
		graphics.drawString(this.message, Pica.screenWidth / 2, 5,
				Graphics.TOP | Graphics.HCENTER);
		Image currentFrame;
		// Centres the frame; for a 176-pixel-wide screen and a 32-pixel image, x = (176 - 32) >> 1
		// = 72, and y is centred then raised 10 pixels.
		final int x = (Pica.screenWidth
						- (currentFrame = Pica.spinnerFrames[frame]).getWidth())
					>> 1;
		final int y = ((Pica.screenHeight
					- currentFrame.getHeight()) >> 1)
				- 10;
		graphics.drawImage(currentFrame, x, y, 0);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == this.cancelCommand) {
			Pica.userCancelled = true;
			// State 9 shows the cancel-login message and removes the cancel command; the return
			// screen is this canvas itself.
			Pica.progressScreen.setState(
					9, Pica.display.getCurrent());
			if (Pica.presence != 16) {
				Pica.worker.stopping=true;
				Pica.logout(true);
			}
		}
	}
}
