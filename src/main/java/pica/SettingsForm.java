/*
 * Builds one of three forms, chosen by constructor: personal settings (display name and two sound
 * options), my status (four presence choices), or a yes/no answer to the oldest pending contact
 * request. commandAction tells them apart by which command fired. A changed status or name goes to
 * Pica.worker and switches to the progress screen in state 7, while an unchanged one returns
 * straight to the tab canvas. Contact answers work through Pica.pendingRequests one entry at a
 * time, opening a new form for each remaining entry.
 */
package pica;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Personal-settings, status and contact-request form (MIDP LCDUI).
 */
public final class SettingsForm extends Form implements CommandListener {

	/**
	 * Log name of the contact whose request this form answers.
	 */
	private String requester;
	private TextField nameField;
	public ChoiceGroup statusChoice;

	/**
	 * Choice index shown when the status form opened, so that confirming the same choice sends
	 * nothing.
	 */
	private int initialStatus;

	private Command confirmStatusCommand;
	private Command cancelCommand;
	private Command confirmRequestCommand;

	private Command confirmSettingsCommand;
	
	/**
	 * Static, so confirm reads the groups of the most recently built settings form.
	 */
	private static ChoiceGroup loginSoundChoice;
	private static ChoiceGroup messageSoundChoice;
	private static final String[] yesNoChoices = new String[] { "是", "否" };
			
	/**
	 * Evaluated at construction; the other two constructors overwrite it with their argument.
	 */
	public Displayable returnScreen = Pica.tabCanvas;

	public SettingsForm() {
		super("个人设置");
		this.nameField = new TextField("键入让其他人看到的您的名称", Pica.nickname, 130, TextField.ANY);
		this.append(this.nameField);
		loginSoundChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
		loginSoundChoice.append("联系人登录时发出声音", null);
		loginSoundChoice.setSelectedIndex(0, Pica.loginScreen.loginSoundEnabled);
		this.append(loginSoundChoice);
		messageSoundChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
		messageSoundChoice.append("收到消息时发出声音", null);
		messageSoundChoice.setSelectedIndex(0, Pica.loginScreen.messageSoundEnabled);
		this.append(messageSoundChoice);
		this.confirmSettingsCommand = new Command("确定",
				Command.SCREEN, 1);
		this.cancelCommand = new Command("取消",
				Command.BACK, 0);
		addCommand(this.confirmSettingsCommand);
		addCommand(this.cancelCommand);
		setCommandListener(this);
	}

	public SettingsForm(String title, Displayable returnScreen) {
		super(title);
		// Cleared here and set true again only when respondRequest empties the queue.
		Pica.requestsAnswered = false;
		this.returnScreen = returnScreen;
		// Entries have the form logname#nickname; an entry without '#' makes substring throw, and
		// the constructor fails.
		String request = (String) Pica.pendingRequests.elementAt(0);
		int separator = request.indexOf("#");
		String friendLogname = request.substring(0, separator);
		String friendNickname = request.substring(separator + 1);
		this.showFriendRequest(friendLogname, friendNickname);
	}

	public SettingsForm(Displayable returnScreen) {
		super("我的状态");
		this.returnScreen = returnScreen;
		this.append(Pica.nickname + " (" + Pica.loginScreen.userName + ")\n");
		this.statusChoice = new ChoiceGroup("当前状态:", ChoiceGroup.EXCLUSIVE);
		this.statusChoice.append("联机", null);
		this.statusChoice.append("忙碌", null);
		this.statusChoice.append("离开", null);
		this.statusChoice.append("显示为脱机", null);
		int i;
		// Maps presence codes 4, 5, 6 and 9 to choices 0 to 3; any other code selects index 0.
		switch (Pica.presence) {
		case 4:
			i = 0;
			break;
		case 5:
			i = 1;
			break;
		case 6:
			i = 2;
			break;
		case 9:
			i = 3;
			break;
		default:
			i = 0;
			break;
		}
		this.statusChoice.setSelectedIndex(i, true);
		this.initialStatus = i;
		this.append(this.statusChoice);
		this.initCommands();
	}

	private void initCommands() {
		this.cancelCommand = new Command("取消", Command.BACK, 0);
		this.addCommand(this.cancelCommand);
		this.confirmStatusCommand = new Command("确定",
				Command.SCREEN, 1);
		this.addCommand(this.confirmStatusCommand);
		this.setCommandListener(this);
	}

	private void showFriendRequest(String friendLogName, String friendNickname) {
		requester = friendLogName;
		// The shown name is the log name before its first '@', with every '%' turned into '@'; a
		// log name without '@' throws here.
		String email = friendLogName.substring(0, friendLogName.indexOf('@')).replace('%',
				'@');
		String question = email + "(" + friendNickname + ")已将您加入他的联系人列表，您是否同意他/她看到您的状态并与您进行联机对话？";
		this.statusChoice = new ChoiceGroup(question, ChoiceGroup.EXCLUSIVE,
				yesNoChoices, null);
		this.append(this.statusChoice);
		this.confirmRequestCommand = new Command("确定",
				Command.SCREEN, 1);
		this.addCommand(this.confirmRequestCommand);
		this.setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == this.confirmStatusCommand) {
			try {
				// Index order follows the choices appended by the status constructor; index 0 sets
				// an empty presenceShow.
				switch (statusChoice.getSelectedIndex()) {
				case 0:
					Pica.presenceShow = "";
					break;
				case 1:
					Pica.presenceShow = "busy";
					break;
				case 2:
					Pica.presenceShow = "away";
					break;
				case 3:
					Pica.presenceShow = "iv";
					break;
				}
				// presenceShow has already been updated even when nothing is sent.
				if (this.initialStatus == statusChoice.getSelectedIndex()) {
					Pica.display.setCurrent(Pica.tabCanvas);
					return;
				}
				Pica.worker.sendPresence(Pica.nickname,
						Pica.presenceShow);
				Pica.progressScreen.setState(7,
						Pica.display.getCurrent());
				Pica.progressScreen.startAnimation();
				Pica.display.setCurrent(Pica.progressScreen);
			} catch (Exception e) {
			}
			return;
		}
		if (c == this.cancelCommand) {
			Pica.display.setCurrent(this.returnScreen);
			return;
		}
		if (c == this.confirmRequestCommand) {
			try {
				// Choice 0 is the first entry of yesNoChoices and accepts; choice 1 denies.
				switch (statusChoice.getSelectedIndex()) {
				case 0:
					respondRequest("accept", this.requester, this.returnScreen);
					return;
				case 1:
					respondRequest("deny", this.requester, this.returnScreen);
					return;
				}
			} catch (Exception e) {
			}
			return;
		}
		if(c==confirmSettingsCommand) {
			// Sound flags are saved before the name check, so they are kept whether or not the
			// name changed.
			Pica.loginScreen.loginSoundEnabled = loginSoundChoice.isSelected(0);
			Pica.loginScreen.messageSoundEnabled = messageSoundChoice.isSelected(0);
			Pica.loginScreen.saveSettings();
			try {
				String nickname = nameField.getString();
				if(!Pica.nickname.equals(nickname)) {
					// A name of only spaces falls back to the login user name before it is sent.
					if(nickname.trim().length() == 0){
						nickname = Pica.loginScreen.userName;
					}
					Pica.worker.setNickname(nickname);
					Pica.progressScreen.setState(7,
							Pica.display.getCurrent());
					Pica.progressScreen.startAnimation();
					Pica.display.setCurrent(Pica.progressScreen);
					return;
				}
				Pica.display.setCurrent(Pica.tabCanvas);
			}catch(Exception e) {
			}
		}
	}

	/**
	 * Sends the answer for the head of the queue and removes it, then returns when the queue is
	 * empty or opens a new request form for the next entry with the same return screen.
	 */
	private static void respondRequest(String accessAction, String username,
			Displayable returnScreen) {
		try {
			Pica.worker.verifyContact(accessAction, username);
			Pica.pendingRequests.removeElementAt(0);
			if (Pica.pendingRequests.isEmpty()) {
				Pica.requestsAnswered = true;
				Pica.display.setCurrent(returnScreen);
				return;
			}
			Pica.display.setCurrent(new SettingsForm("验证请求", returnScreen));
		} catch (Exception e) {
		}
	}
}
