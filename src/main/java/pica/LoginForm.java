/*
 * Builds the sign-in screen and, through its other constructors, the upgrade offer, the retry and
 * notice screens and the SMS prompt that the session flow shows. The last account name is kept in
 * the "loginaccount" store, and each account's settings live in a store named after that account,
 * cut to 32 characters. The ad image lives in "loginad". On OK the form checks the address, adds
 * the chosen suffix and loads that account's settings. It then either asks for confirmation or
 * calls startSession, which resets the shared Pica state and starts a new SessionThread. Later
 * screens resume that waiting thread by calling notify on Pica.worker, and run sends the SMS on
 * its own thread.
 */
package pica;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import utils.BlockCipherUtil;

/**
 * The same class serves as every screen's command listener, so commandAction tells the screens
 * apart by command identity and by the Displayable type.
 */
public final class LoginForm extends Form implements
		javax.microedition.lcdui.CommandListener,
		javax.microedition.lcdui.ItemStateListener, Runnable {

	public static String proxyUrl = "http://10.0.0.172:80";
	public static String dispatchHost = "dispatch.example:22246";
	public static String clientVersion = "";
	public static String defaultDomain = "msn.pica";

	/**
	 * Indexes 0 and 1 match the first two entries of domainChoice; a suffix is appended only while
	 * the hint item is shown, which happens only for those two indexes.
	 */
	public String[] domainSuffixes = { "@hotmail.com", "@msn.com", " " };
	public TextField emailField;
	public TextField passwordField;

	private String securityNotice = Pica.messages[21];

	/**
	 * The four ChoiceGroups are static, so saveSettings reads whichever instances the last full
	 * constructor created, not the 0/-1 flags.
	 */
	public static ChoiceGroup savePasswordBox;
	public static ChoiceGroup domainChoice;
	public static ChoiceGroup autoLoginBox;
	public static ChoiceGroup proxyChoice;

	public static String gatewayHost = null;

	private int savePasswordFlag = -1;// 0:是;-1:否
	private int autoLoginFlag = -1;

	public int proxyState = -1;

	public boolean messageSoundEnabled = true;
	public boolean loginSoundEnabled = true;
	public String userName = "";
	public String password = "";
	/**
	 * domainIndex follows the popup selection, while savedDomainIndex and savedAccount are a
	 * snapshot taken at construction. itemStateChanged uses that snapshot to restore the stored
	 * account when the user switches back to its domain.
	 */
	public int domainIndex;
	public int savedDomainIndex;
	public String savedAccount;
	/**
	 * Sits at form index 2 only for the two suffix domains, so "get(2) instanceof StringItem" is
	 * how the code learns whether a suffix must be appended.
	 */
	private StringItem domainHint = new StringItem("", "");
	public String accountId = "";
	private Command okCommand;
	private Command exitCommand;
	private Command aboutCommand;
	private Command upgradeCommand;
	private Command continueCommand;
	private Command retryCommand;
	private Command smsRetryCommand;
	private Command smsContinueCommand;
	private Command sendSmsCommand;
	private Command closeCommand;

	/**
	 * Loaded from the account's settings; a null or empty value makes OK ask for confirmation
	 * before connecting.
	 */
	public static String sessionToken = null;
	public static String sessionKey = "";

	private String upgradeUrl = "";

	private AlertForm confirmAlert = null;

	LoginForm() {
		super(Pica.messages[22]);
		clientVersion = "3.200.1041.cn";
		// State 0 means the proxy option is checked and -1 means unchecked. It starts checked
		// only when proxyDefault is "YES".
		proxyState = Pica.proxyDefault.equals("YES") ? 0 : -1;
		// loadAccount must run first, because loadSettings opens the store named by the accountId
		// it reads.
		loadAccount();
		loadSettings(true);
		// The snapshot is taken after loading, so it holds the stored domain and account rather
		// than the field defaults.
		savedDomainIndex = domainIndex;
		savedAccount = accountId;
		domainChoice = new ChoiceGroup(Pica.messages[23], ChoiceGroup.POPUP);
		domainChoice.append("@hotmail.com", null);
		domainChoice.append("@msn.com", null);
		domainChoice.append(Pica.messages[24], null);
		domainChoice.setSelectedIndex(domainIndex, true);
		append(domainChoice);
		// Items are appended in a fixed order (domain popup 0, email 1, optional hint 2, then
		// password), and the code that looks at get(2) depends on this order.
		emailField = new TextField("", "", 113, TextField.EMAILADDR);
		if (domainIndex <= 1) {
			emailField.setLabel(Pica.messages[25]);
		} else {
			emailField.setLabel(Pica.messages[26]);
		}
		append(emailField);

		if (domainIndex <= 1) {
			// For suffix domains only the part before "@" goes in the field, since the suffix is
			// shown separately by the hint.
			if (accountId != null && accountId.length() != 0) {
				emailField.setString(accountId.substring(0, accountId
						.indexOf("@")));
			}
		} else {
			emailField.setString(accountId);
		}
		if (domainIndex <= 1) {
			domainHint.setText(domainSuffixes[domainIndex]);
			append(domainHint);
		}
		// Input is capped at 16 characters and masked.
		passwordField = new TextField(Pica.messages[27], "", 16,
				TextField.URL | TextField.PASSWORD);
		append(passwordField);
		if (savePasswordFlag == 0) {
			passwordField.setString(password);
		}
		savePasswordBox = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
		savePasswordBox.append(Pica.messages[28], null);
		append(savePasswordBox);
		savePasswordBox.setSelectedIndex(0, savePasswordFlag == 0);
		autoLoginBox = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
		autoLoginBox.append(Pica.messages[29], null);
		append(autoLoginBox);
		autoLoginBox.setSelectedIndex(0, autoLoginFlag == 0);
		proxyChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
		proxyChoice.append(Pica.messages[30], null);
		proxyChoice.setSelectedIndex(0, proxyState == 0);
		append(proxyChoice);
		initCommands();
		setItemStateListener(this);
	}

	private void initCommands() {
		exitCommand = new Command(Pica.messages[31], Command.BACK, 0);
		aboutCommand = new Command(Pica.messages[32], Command.SCREEN, 5);
		okCommand = new Command(Pica.messages[33], Command.SCREEN, 1);
		addCommand(okCommand);
		addCommand(aboutCommand);
		addCommand(exitCommand);
		setCommandListener(this);
	}

	/**
	 * The first branch handles this form and also the failure Form built in run, which reaches
	 * here only through its closeCommand; the second branch handles the confirmation dialog.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (d instanceof LoginForm || c == closeCommand) {
			if (c == exitCommand) {
				Pica.exitApp();
			} else if (c == aboutCommand) {
				Pica
						.showDialog(
								Pica.messages[32],
								"Windows Live Messenger."
										+ "\nPowered by Sample Software Inc."
										+ "\n"
										+ Pica.messages[34]
										+ clientVersion
										+ "\n"
										+ Pica.messages[168]
										+ "\n"
										+ Pica.messages[171]
										+ "000-00000000", this);
			} else if (c == okCommand) {
				String str = emailField.getString();
				int selectedIndex = domainChoice.getSelectedIndex();
				// For suffix domains the whole entry must pass isSafeText and be at most 64
				// characters. For a custom address, the part before "@" may be at most 64
				// characters and the part after it at most 48. For example, "user@" followed by 49
				// characters fails the domain check.
				if (selectedIndex <= 1) {
					if (!Pica.isSafeText(str) || str.length() > 64) {
						Pica.showErrorAlert(Pica.messages[45], this);
						return;
					}
				} else {
					if (str.indexOf("@") > 64
							|| (str.indexOf("@") <= 0 && str.length() > 64)
							|| !Pica.isSafeText(str)) {
						Pica.showErrorAlert(Pica.messages[45], this);
						return;
					}

					String domain = "";
					if (str.indexOf('@') >= 0) {
						userName = str.substring(0, str.indexOf('@'));
						if (str.length() > userName.length() + 1) {
							domain = str.substring(str.indexOf('@') + 1);
						}
					}
					if (domain.length() > 48) {
						Pica.showErrorAlert(Pica.messages[45], Pica.display.getCurrent());
						return;
					}
				}
				// userName is set again from the raw field text, replacing the local part stored
				// by the custom-domain check above.
				userName = emailField.getString();
				password = passwordField.getString();
				if (userName == null || userName.length() == 0
						|| password == null || password.length() == 0) {
					Pica.display.setCurrent(new AlertForm(Pica.messages[35], Pica.messages[36], this,
							Pica.dialogImage));
				} else {
					if ((get(2) instanceof StringItem)) {
						userName += domainSuffixes[domainIndex];
					}
					// This rejects an address with no "@" or one that starts with "@".
					if (userName.indexOf('@') <= 0) {
						Pica.showErrorAlert(Pica.messages[37], this);
						return;
					}

					// Passing false keeps the domain the user picked while loading the stored
					// token, flags and password for the newly typed account.
					if (!accountId.equals(userName)) {
						accountId = userName;
						loadSettings(false);
					}
					// Without a stored session token, the user must confirm before connecting. The
					// dialog's OK label reaches startSession through the AlertForm branch below.
					if (sessionToken == null || sessionToken.length() == 0) {
						confirmAlert = new AlertForm(Pica.messages[38], Pica.messages[39]);
						confirmAlert.addCommand(new Command(Pica.messages[40],
								Command.OK, 1));
						confirmAlert.addCommand(new Command(Pica.messages[41],
								Command.BACK, 1));
						confirmAlert.setCommandListener(this);
						Pica.display.setCurrent(confirmAlert);
					} else {
						startSession(true);
					}
				}
			} else if (c == upgradeCommand) {
				// If the URL cannot be opened, the dialog is shown and the app keeps running; it
				// exits only after the platform request succeeds.
				try {
					Pica.getInstance().openPlatformUrl(upgradeUrl);
				} catch (Exception ex) {
					Pica.showDialog(Pica.messages[35], Pica.messages[214] + upgradeUrl, Pica.display
							.getCurrent());
					return;
				}
				try {
					Pica.getInstance().notifyDestroyed();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (c == continueCommand) {
				// The progress screen is shown before the session is woken, so a screen the session
				// shows next (the upgrade offer) is not covered by it. notify must be called while
				// holding the session's monitor.
				Pica.display.setCurrent(Pica.progressScreen);
				Pica.progressScreen.startAnimation();
				synchronized (Pica.worker) {
					Pica.worker.notify();
				}
			} else if (c == retryCommand) {
				// If the session left a second notice, it is shown first. Otherwise, when SMS is
				// enabled, the SMS screen appears; if not, the waiting session thread is resumed.
				if (Pica.worker.notice2 != null && Pica.worker.notice2.length() > 0) {
					Pica.display.setCurrent(new LoginForm(2));
				} else {
					if (Pica.smsEnabled) {
						Pica.display.setCurrent(new LoginForm(""));
						return;
					}

					Pica.display.setCurrent(Pica.progressScreen);
					Pica.progressScreen.startAnimation();
					synchronized (Pica.worker) {
						Pica.worker.notify();
					}
				}
			} else if (c == smsRetryCommand) {
				// Same order as retry, but with the third notice, whose screen resumes through
				// smsContinueCommand.
				if (Pica.worker.notice3 != null && Pica.worker.notice3.length() > 0) {
					Pica.display.setCurrent(new LoginForm(3));
				} else {
					if (Pica.smsEnabled) {
						Pica.display.setCurrent(new LoginForm(""));
						return;
					}

					Pica.display.setCurrent(Pica.progressScreen);
					Pica.progressScreen.startAnimation();
					synchronized (Pica.worker) {
						Pica.worker.notify();
					}
				}
			} else if (c == smsContinueCommand) {
				if (Pica.smsEnabled) {
					Pica.display.setCurrent(new LoginForm(""));
					return;
				}

				Pica.display.setCurrent(Pica.progressScreen);
				Pica.progressScreen.startAnimation();
				synchronized (Pica.worker) {
					Pica.worker.notify();
				}
			} else if (c == sendSmsCommand) {
				try {
					// The send runs in run on a new thread, so the messaging calls do not block
					// the command callback.
					new java.lang.Thread(this).start();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (c == closeCommand) {
				Pica.display.setCurrent(Pica.loginScreen);
			}
		} else if ((d instanceof AlertForm)) {
			// AlertForm commands are matched by label because they are created inline and not kept in
			// fields.
			String label = c.getLabel();
			if (label.equals(Pica.messages[40])) {
				startSession(true);
				if (confirmAlert != null) {
					confirmAlert = null;
				}
			} else if (label.equals(Pica.messages[41])) {
				Pica.display.setCurrent(Pica.loginScreen);
				if (confirmAlert != null) {
					confirmAlert = null;
				}
			}
		}
	}

	/**
	 * Only runs when the stored auto-login flag is 0. It uses the field contents the constructor
	 * filled in and skips the checks that OK performs.
	 */
	public final void autoLogin() {
		if (autoLoginFlag == 0) {
			userName = emailField.getString();
			password = passwordField.getString();
			if ((get(2) instanceof StringItem)) {
				userName += domainSuffixes[domainIndex];
			}
			startSession(true);
		}
	}

	/**
	 * Every session-wide flag, the splash screen and the notifier are replaced before the new
	 * thread starts, so nothing from a previous session is seen by the new SessionThread.
	 */
	public final void startSession(boolean newQueue) {
		try {
			loadAdImage();
			Pica.sessionReady = false;
			Pica.presence = 4;
			Pica.nickname = "";
			Pica.headerNickname = "";
			Pica.chatNickname = "";
			Pica.logoutSent = false;
			Pica.logoutConfirmed = false;
			gatewayHost = null;
			Pica.contactSignedIn = false;
			Pica.progressScreen = null;
			Pica.progressScreen = new SplashCanvas();
			Pica.notifier = new Notifier();
			Pica.reconnecting = false;
			Pica.smsEnabled = false;
			Pica.userCancelled = false;
			Vector oldQueue = null;
			// a fresh session keeps the previous queue unless newQueue is set
			if (!newQueue) {
				// The queue must be read before Pica.worker is replaced below.
				oldQueue = Pica.worker.queue;
			}
			Pica.worker = new SessionThread(Pica.notifier);
			if (!newQueue) {
				Pica.worker.queue = oldQueue;
			}
			Pica.worker.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes the user name as the only UTF record; record 1 is overwritten when present, so the
	 * store never grows past one record. loadAccount reads it back.
	 */
	public final void saveAccount() {
		RecordStore rs = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeUTF(userName);
			byte data[] = baos.toByteArray();
			baos.close();
			dos.close();
			rs = RecordStore.openRecordStore("loginaccount", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Decodes record 1 of "loginad" into Pica.loginAdImage. An empty store leaves the current
	 * image as it is, and a read or decode failure clears it.
	 */
	private static void loadAdImage() {
		RecordStore rs = null;
		String name = "loginad";
		try {
			rs = RecordStore.openRecordStore(name, true);
			if ((rs != null && rs.getNumRecords() > 0)) {
				byte data[] = rs.getRecord(1);
				Pica.loginAdImage = Image.createImage(data, 0, data.length);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Pica.loginAdImage = null;
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Leaves accountId unchanged when the store is empty or the read fails.
	 */
	private void loadAccount() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("loginaccount", true);
			if ((rs != null) && (rs.getNumRecords() > 0)) {
				byte data[] = rs.getRecord(1);
				java.io.DataInputStream dis = new java.io.DataInputStream(
						new ByteArrayInputStream(data));
				accountId = dis.readUTF();
				dis.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Record 1 of the per-account store must be read in the same order saveSettings writes it:
	 * four ints (proxy, domain, save-password, auto-login), five UTF strings, then the sound,
	 * vibrate and theme ints. Changing either side alone shifts every later field. Record 2 holds
	 * the password.
	 */
	private void loadSettings(boolean initial) {
		RecordStore rs = null;
		// An empty account name skips all reading, so defaults stay. A 40-character name uses only
		// its first 32 characters as the store name.
		String name = accountId;
		// record store names are limited to 32 characters
		if (name != null && name.length() > 32) {
			name = name.substring(0, 32);
		}
		try {
			if (!name.equals("")) {
				rs = RecordStore.openRecordStore(name, true);
				if ((rs != null) && (rs.getNumRecords() > 0)) {
					byte data[] = rs.getRecord(1);
					java.io.DataInputStream dis = new java.io.DataInputStream(
							new ByteArrayInputStream(data));
					proxyState = dis.readInt();
					// With initial false the stored domain is skipped, so the domain the user
					// selected survives an account change.
					if (initial) {
						domainIndex = dis.readInt();
					} else {
						dis.readInt();
					}

					savePasswordFlag = dis.readInt();
					autoLoginFlag = dis.readInt();
					// accountId is replaced by the user name saved in the record.
					accountId = dis.readUTF();
					sessionToken = dis.readUTF();
					sessionKey = dis.readUTF();
					loginSoundEnabled = parseBoolean(dis.readUTF());
					messageSoundEnabled = parseBoolean(dis.readUTF());
					// Record 2 is decrypted only when the save flag is set. initial is true during
					// construction, before passwordField exists, so the typed password is read
					// only on later calls.
					if (savePasswordFlag == 0) {
						data = BlockCipherUtil.decrypt(rs.getRecord(2), BlockCipherUtil.key);
						password = new String(data);
					} else {
						password = initial ? "" : passwordField.getString();
					}

					Pica.soundOption = dis.readInt();
					Pica.vibrateOption = dis.readInt();
					Pica.themeOption = dis.readInt();
					dis.close();
				} else {
					// Only the token and the two sound flags are reset; the other fields keep
					// their current values.
					sessionToken = null;
					messageSoundEnabled = true;
					loginSoundEnabled = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// The finally block still closes the store, and any fields read before the failure
			// keep their new values.
			return;
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Stores the bytes as record 1 of "loginad". The cached image is always dropped afterwards, so
	 * the next loadAdImage decodes the new data from the store.
	 */
	public static void saveAdImage(byte[] image) {
		RecordStore rs = null;
		String name = "loginad";
		try {
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, image, 0, image.length);
			} else {
				rs.addRecord(image, 0, image.length);
			}
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Pica.loginAdImage = null;
		}
		Pica.loginAdImage = null;
		System.gc();
	}

	/**
	 * A failure, for example when the store does not exist, is only printed.
	 */
	public static void deleteAdImage() {
		String name = "loginad";
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes the record that loadSettings reads, taking the flags from the current checkbox
	 * states.
	 */
	public final void saveSettings() {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		RecordStore rs = null;
		String name = accountId;
		try {
			if (name.length() > 32) {
				name = name.substring(0, 32);
			}
			// Deleting and reopening gives a store in which the two addRecord calls below get ids
			// 1 and 2, the ids loadSettings reads.
			RecordStore.deleteRecordStore(name);
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() > 0) {
				rs.closeRecordStore();
				RecordStore.deleteRecordStore(name);
				rs = RecordStore.openRecordStore(name, true);
			}
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			// Checked becomes 0 and unchecked becomes -1, the same encoding as the flag fields.
			dos.writeInt(proxyChoice.isSelected(0) ? 0 : -1);
			dos.writeInt(domainIndex);
			dos.writeInt(savePasswordBox.isSelected(0) ? 0 : -1);
			dos.writeInt(autoLoginBox.isSelected(0) ? 0 : -1);
			// This slot is read back into accountId by loadSettings.
			dos.writeUTF(userName);
			dos.writeUTF(sessionToken);
			dos.writeUTF(sessionKey);
			dos.writeUTF(loginSoundEnabled ? "true" : "false");
			dos.writeUTF(messageSoundEnabled ? "true" : "false");

			dos.writeInt(Pica.soundOption);
			dos.writeInt(Pica.vibrateOption);
			dos.writeInt(Pica.themeOption);

			byte settingsData[] = baos.toByteArray();
			dos.close();
			// When the password is not saved, an empty record 2 is still added, so the record ids
			// stay fixed.
			byte passwordData[] = null;
			if (savePasswordBox.isSelected(0)) {
				BlockCipherUtil.encrypt(password.getBytes(), BlockCipherUtil.key);
				passwordData = BlockCipherUtil.encrypt(password.getBytes(), BlockCipherUtil.key);
			} else {
				passwordData = "".getBytes();
			}
			rs.addRecord(settingsData, 0, settingsData.length);
			rs.addRecord(passwordData, 0, passwordData.length);
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only the exact string "true" gives true; any other value, including "TRUE", gives false.
	 */
	private static boolean parseBoolean(String s) {
		if (s.equals("true")) {
			return true;
		}
		return false;
	}

	/**
	 * Clears the inputs and restores the proxy default before a domain switch, so values from one
	 * account don't carry into another.
	 */
	private void resetFields() {
		emailField.setString("");
		passwordField.setString("");
		savePasswordBox.setSelectedIndex(0, false);
		autoLoginBox.setSelectedIndex(0, false);
		proxyState = Pica.proxyDefault.equals("YES") ? 0 : -1;
		proxyChoice.setSelectedIndex(0, proxyState == 0);
	}

	/**
	 * The upgrade command opens url and exits. The continue command shows the progress screen and
	 * resumes the waiting session thread.
	 */
	public LoginForm(String version, String url) {
		super(Pica.messages[42]);
		upgradeUrl = url;
		upgradeCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
		continueCommand = new Command(Pica.messages[1], Command.BACK, 0);
		append(Pica.messages[43]);
		addCommand(upgradeCommand);
		addCommand(continueCommand);
		setCommandListener(this);
	}

	/**
	 * An empty or null reason builds the SMS screen. It offers to send when SMS is supported and
	 * otherwise shows the mode and destination for sending by hand. A non-empty reason is shown
	 * with a retry command.
	 */
	public LoginForm(String reason) {
		super(Pica.messages[44]);
		if (reason == null || reason.length() <= 0) {
			closeCommand = new Command(Pica.messages[1], Command.BACK, 0);
			if (Pica.smsSupported) {
				sendSmsCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
				closeCommand = new Command(Pica.messages[1], Command.BACK, 0);
				StringBuffer sb = new StringBuffer();
				sb.append(Pica.messages[19]);
				sb.append(Pica.loginScreen.userName);
				sb.append(Pica.messages[152]);
				append(sb.toString());
				addCommand(sendSmsCommand);
				addCommand(closeCommand);
			} else {
				append(Pica.messages[172] + Pica.worker.mode + Pica.messages[173]
						+ Pica.worker.destination + "\u3002");
				addCommand(closeCommand);
			}
		} else {
			retryCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
			append(reason);
			addCommand(retryCommand);
		}
		setCommandListener(this);
	}

	/**
	 * Type 2 shows the second notice with smsRetryCommand and type 3 the third with
	 * smsContinueCommand; any other type gives a form with no commands.
	 */
	private LoginForm(int type) {
		super(Pica.messages[44]);

		if (type == 2) {
			smsRetryCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
			append(Pica.worker.notice2);
			addCommand(smsRetryCommand);
		} else if (type == 3) {
			smsContinueCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
			append(Pica.worker.notice3);
			addCommand(smsContinueCommand);
		}
		setCommandListener(this);
	}

	public final void itemStateChanged(Item item) {
		try {
			if (item == emailField) {
				String str = emailField.getString();
				// This local shadows the domainIndex field, so checking the email text never
				// changes the stored selection.
				int domainIndex = domainChoice.getSelectedIndex();
				if (domainIndex <= 1) {
					if (!Pica.isSafeText(str) || str.length() > 64) {
						Pica.showErrorAlert(Pica.messages[45], this);
						return;
					}
				} else {
					// Here the checks only warn and typing is not stopped; the OK handler repeats
					// them and refuses the sign-in.
					if (str.indexOf("@") > 64
							|| (str.indexOf("@") <= 0 && str.length() > 64)
							|| !Pica.isSafeText(str)) {
						Pica.showErrorAlert(Pica.messages[45], this);
					}
					String domain = "";
					if (str.indexOf('@') >= 0) {
						userName = str.substring(0, str.indexOf('@'));
						if (str.length() > userName.length() + 1) {
							domain = str.substring(str.indexOf('@') + 1);
						}
					}
					if (domain.length() > 48) {
						Pica.showErrorAlert(Pica.messages[45], Pica.display.getCurrent());
					}
				}
			} else if (item == domainChoice) {
				// Switching back to the domain saved at construction reloads the stored account,
				// its password and its flags; any other domain keeps the cleared fields.
				resetFields();
				domainIndex = domainChoice.getSelectedIndex();
				if (savedDomainIndex == domainIndex) {
					loadAccount();
					loadSettings(true);
					domainChoice.setSelectedIndex(domainIndex, true);
					if (domainIndex <= 1) {
						if (savedAccount != null && savedAccount.length() != 0) {
							if (savedAccount.indexOf("@") >= 0) {
								emailField.setString(savedAccount.substring(0,
										savedAccount.indexOf("@")));
							} else {
								emailField.setString(savedAccount);
							}
						}
					} else {
						emailField.setString(savedAccount);
					}
					if (savePasswordFlag == 0) {
						passwordField.setString(password);
					}
					autoLoginBox.setSelectedIndex(0, autoLoginFlag == 0);
					proxyChoice.setSelectedIndex(0, proxyState == 0);
					savePasswordBox.setSelectedIndex(0, savePasswordFlag == 0);
				}
				// This keeps the hint at index 2 in step with the domain. For example, going from
				// index 1 to 2 deletes it, so the password field moves to index 2 and no suffix is
				// appended.
				Item hintSlot = get(2);
				if (domainIndex <= 1) {
					emailField.setLabel(Pica.messages[25]);
					if (!(hintSlot instanceof StringItem)) {
						insert(2, domainHint);
					}
					domainHint.setText(domainSuffixes[domainIndex]);
				} else {
					emailField.setLabel(Pica.messages[26]);
					if ((hintSlot instanceof StringItem)) {
						delete(2);
					}
				}
			} else if (item == savePasswordBox) {
				// Unchecking save-password also unchecks auto-login, because auto-login fills the
				// password from storage.
				if (savePasswordBox.isSelected(0)) {
					Pica.showDialog(Pica.messages[46], securityNotice, this);

				} else {
					autoLoginBox.setSelectedIndex(0, false);
				}
			} else if (item == autoLoginBox) {
				// Checking auto-login forces save-password on and shows the notice only if it was
				// off.
				if (autoLoginBox.isSelected(0)) {
					if (!savePasswordBox.isSelected(0)) {
						Pica.showDialog(Pica.messages[46], securityNotice, this);
					}

					savePasswordBox.setSelectedIndex(0, true);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * i stays 0 only if both the send and the close succeed; then the login screen returns. Any
	 * failure shows a form with manual sending instructions whose closeCommand is handled by
	 * commandAction.
	 */
	public final void run() {
		int i = 0;
		String s = "sms://" + Pica.worker.destination;
		javax.wireless.messaging.MessageConnection c = null;
		try {
			c = (javax.wireless.messaging.MessageConnection) Connector.open(s);
			javax.wireless.messaging.TextMessage message = (javax.wireless.messaging.TextMessage) c
					.newMessage(javax.wireless.messaging.MessageConnection.TEXT_MESSAGE);
			// The message text is the worker's mode string, and the address is built from its
			// destination.
			message.setPayloadText(Pica.worker.mode);
			c.send(message);
		} catch (Exception ex) {
			i = 1;
			Form f = new Form(Pica.messages[44]);
			closeCommand = new Command(Pica.messages[1], Command.BACK, 0);
			f.append(Pica.messages[172] + Pica.worker.mode + Pica.messages[173]
					+ Pica.worker.destination + "\u3002");
			f.addCommand(closeCommand);
			f.setCommandListener(this);
			Pica.display.setCurrent(f);
		}
		// A failure while closing also shows the instructions form, even when the send itself
		// worked.
		if (c != null) {
			try {
				c.close();
			} catch (Exception ex) {
				i = 1;
				Form f = new Form(Pica.messages[44]);
				closeCommand = new Command(Pica.messages[1], Command.BACK, 0);
				f.append(Pica.messages[172] + Pica.worker.mode + Pica.messages[173]
						+ Pica.worker.destination + "\u3002");
				f.addCommand(closeCommand);
				f.setCommandListener(this);
				Pica.display.setCurrent(f);
			}
		}
		if (i == 0) {
			Pica.display.setCurrent(Pica.loginScreen);
		}
	}
}
