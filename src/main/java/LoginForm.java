/*
 * Builds the account login screen and, through its other constructors, the one-button notice
 * screens shown during sign-in. The main constructor reads the last account name from the
 * "loginaccount" record store, then that account's own settings store, and fills the account-type
 * choice, the email and password fields and three checkboxes from them. The login command checks
 * the input, adds a domain suffix when the hint item sits at form index 2, reloads settings if the
 * account changed, and shows a terms dialog when no session token is stored. It then calls
 * startLogin, which puts a new SessionThread in Pica.worker. Notice OK commands either lead to the
 * next notice or wake the thread waiting on Pica.worker.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import pica.*;
import utils.*;

public final class LoginForm extends Form implements CommandListener, ItemStateListener {
   public static String serverUrl =
      "http://10.0.0.172:80";

   public static String dispatchHost =
      "disp1.msn.vendor.example:22246";

   /**
    * Shown in the about dialog after the version label.
    */
   public static String clientVersion =
      "2.100.1010.cn";

   public static String passportDomain =
      "msn.vendor";

   /**
    * Indexed by selectedAccountIndex, in the same order as the first two accountChoice entries;
    * the suffix is added to a bare user name at login.
    */
   public String[] emailSuffixes =
      new String[] { "@hotmail.com", "@msn.com", " " };

   public TextField emailField;

   public TextField passwordField;

   /**
    * Shown as a dialog when the user checks remember-password, or checks auto-login without
    * remember already checked.
    */
   private String securityNotice =
      "\u4E3A\u4E86\u60A8\u7684\u8D26\u6237\u5B89\u5168\uFF0C\u5982\u679C\u60A8\u7684\u624B\u673A\u4E22\u5931\u6216\u88AB\u76D7\uFF0C"
         + "\u8BF7\u901A\u8FC7\u8BA1\u7B97\u673A\u8BBF\u95EE.NET Passport\u7F51\u7AD9\u66F4\u6539\u60A8\u7684.NET Passport\u5BC6\u7801\u3002";

   /**
    * Static and replaced by each main-constructor call, so the latest login form owns them;
    * saveSettings reads their checked state rather than the cached state fields.
    */
   public static ChoiceGroup proxyChoice;

   public static ChoiceGroup rememberPasswordChoice;

   public static ChoiceGroup accountChoice;

   public static ChoiceGroup autoLoginChoice;

   /**
    * Cleared to null by startLogin at the start of every login attempt.
    */
   public static String errorText = null;

   /**
    * Each state is 0 for checked and -1 for unchecked, the same encoding saveSettings writes; they
    * stay -1 until loadSettings reads a stored record.
    */
   private int proxyState = -1, rememberState = -1, autoLoginState = -1;

   /**
    * Saved as the strings "true" or "false" and read back through parseBoolean; loadSettings sets
    * both to true when the account's store has no records.
    */
   public boolean syncEnabled = true, notifyEnabled = true;

   public String account = "", password = "";

   /**
    * selectedAccountIndex mirrors accountChoice (0, 1 or 2); previousAccountIndex keeps its value
    * from construction, so selecting that type again restores the stored data.
    */
   public int selectedAccountIndex, previousAccountIndex;

   /**
    * The loginAccount loaded at construction; it is restored into emailField when the original
    * account type is selected again.
    */
   public String previousAccount;

   /**
    * Present at form index 2 only for the first two account types; login and autoLogin test
    * whether index 2 holds a StringItem to decide whether to add a suffix.
    */
   private StringItem domainHint = new StringItem("", "");

   /**
    * Full address whose settings are loaded; its first 32 characters also name that account's
    * record store.
    */
   public String loginAccount = "";

   private Command loginCommand, exitCommand, aboutCommand, okCommand,
                   errorOkCommand, warningOkCommand;

   /**
    * Null or empty makes the login command show the terms dialog first; it is loaded and saved per
    * account.
    */
   public static String sessionToken = null;

   public static String sessionKey = "";

   public AlertForm termsDialog = null;

   public LoginForm() {
      super("\u767B\u5F55");
      // Proxy starts from Pica.proxyDefault; loadSettings below replaces it when the account has a
      // stored record.
      proxyState = Pica.proxyDefault.equals("YES") ? 0 : -1;
      // loadAccountName must run first, because loadSettings names its store after loginAccount;
      // true also takes the stored account index.
      loadAccountName();
      loadSettings(true);
      // Store the current selection to later determine if the same is
      // selected or not
      previousAccountIndex = selectedAccountIndex;
      previousAccount = loginAccount;
      accountChoice = new ChoiceGroup("\u767B\u5F55\u5E10\u6237\u9009\u62E9:",
         Choice.EXCLUSIVE);
      accountChoice.append("@hotmail.com", null);
      accountChoice.append("@msn.com", null);
      accountChoice.append("\u5176\u4ED6Email\u5730\u5740", null);
      accountChoice.setSelectedIndex(selectedAccountIndex, true);
      append(accountChoice);
      emailField = new TextField("", "", 113, TextField.EMAILADDR);
      if (selectedAccountIndex <= 1) {
         emailField.setLabel("\u8F93\u5165\u7528\u6237\u540D:");
      } else {
         emailField.setLabel("\u8F93\u5165\u5B8C\u6574\u7684Email\u5730\u5740:");
      }
      append(emailField);
      if (selectedAccountIndex <= 1) {
         if (loginAccount != null && loginAccount.length() != 0) {
            emailField.setString(loginAccount.substring(0, loginAccount
               .indexOf("@")));
         }
      } else {
         emailField.setString(loginAccount);
      }
      // The hint is appended right after emailField, so the form order is accountChoice 0,
      // emailField 1, domainHint 2.
      if (selectedAccountIndex <= 1) {
         domainHint.setText(emailSuffixes[selectedAccountIndex]);
         append(domainHint);
      }
      passwordField = new TextField("\u8BF7\u8F93\u5165\u5BC6\u7801:", "", 16,
         TextField.PASSWORD | TextField.URL);
      append(passwordField);
      // The password is filled in only when remember was stored as checked.
      if (rememberState == 0) {
         passwordField.setString(password);
      }
      rememberPasswordChoice = new ChoiceGroup(null, Choice.MULTIPLE);
      rememberPasswordChoice.append("\u8BB0\u4F4F\u6211\u7684\u5BC6\u7801", null);
      append(rememberPasswordChoice);
      rememberPasswordChoice.setSelectedIndex(0, (rememberState == 0)
         ? true
         : false);
      autoLoginChoice = new ChoiceGroup(null, Choice.MULTIPLE);
      autoLoginChoice.append("\u81EA\u52A8\u4E3A\u6211\u767B\u5F55", null);
      append(autoLoginChoice);
      autoLoginChoice.setSelectedIndex(0, (autoLoginState == 0) ? true : false);
      proxyChoice = new ChoiceGroup(null, Choice.MULTIPLE);
      proxyChoice.append("\u4F7F\u7528\u4EE3\u7406\u670D\u52A1\u5668", null);
      proxyChoice.setSelectedIndex(0, (proxyState == 0) ? true : false);
      append(proxyChoice);
      initCommands();
      setItemStateListener(this);
   }

   private void initCommands() {
      // A lower priority number sorts earlier.
      exitCommand = new Command("\u9000\u51FA", Command.BACK, 0);
      aboutCommand = new Command("\u5173\u4E8E", Command.SCREEN, 1);
      loginCommand = new Command("\u767B\u5F55", Command.SCREEN, 0);
      addCommand(loginCommand);
      addCommand(aboutCommand);
      addCommand(exitCommand);
      setCommandListener(this);
   }

   /**
    * Handles both this form's commands and the terms dialog's, telling them apart by the type of
    * the displayable.
    */
   public final void commandAction(final Command _command,
                                   final Displayable _displayable) {
      if (_displayable instanceof LoginForm) {
         if (_command == exitCommand) {
            Pica.exitApp();
            return;
         }
         if (_command == aboutCommand) {
            Pica
               .showDialog(
                  "\u5173\u4E8E",
                  "Windows Live Messenger."
                     + "\nPowered by Sample Software Co,ltd."
                     + "\n\u7248\u672C:"
                     + clientVersion
                     + "\n"
                     + "support@vendor.example\n"
                     + "\u5BA2\u670D\u7535\u8BDD:0000-00000000", this);
            return;
         }
         if (_command == loginCommand) {
            account = emailField.getString();
            password = passwordField.getString();
            // An empty field shows a three-second info alert and stays on this form.
            if (account == null || account.length() == 0 || password == null
               || password.length() == 0) {
               final Alert alert = new Alert(
                  "\u63D0\u793A",
                  "\u8F93\u5165\u7684\u5E10\u53F7\u6216\u8005\u5BC6\u7801\u4E0D\u80FD\u4E3A\u7A7A",
                  null, AlertType.INFO);
               alert.setTimeout(3000);
               Pica.display.setCurrent(alert, this);
               return;
            }
            if (get(2) instanceof StringItem) {
               account = account + emailSuffixes[selectedAccountIndex];
            }
            // A missing '@' or one at position 0 is rejected, e.g. "@msn.com".
            if (account.indexOf('@') <= 0) {
               Pica.showErrorAlert(
                  "\u65E0\u6548\u7684\u7535\u5B50\u90AE\u4EF6\u5730\u5740\u3002",
                  this);
               return;
            }
            // Typing a different address switches to that account's store; false keeps the
            // on-screen account index and, unless a password is remembered there, the typed
            // password.
            if (!loginAccount.equals(account)) {
               loginAccount = account;
               loadSettings(false);
            }
            // With no stored token the user must accept the terms first; accepting calls
            // startLogin from the AlertForm branch below.
            if (sessionToken == null || sessionToken.length() == 0) {
               termsDialog = new AlertForm(
                  "\u6700\u7EC8\u7528\u6237\u8BB8\u53EF\u6761\u6B3E",
                  "\u5728\u672C\u624B\u673A\u4E0A\u4F7F\u7528Windows Live Messenger\u670D\u52A1\u9700\u8981\u9075\u4ECE\u79FB\u52A8Windows Live\u4F7F\u7528\u6761\u6B3E(http://mobile.msn.com.cn/mobileclient/tou/)\u548CMSN\u9690\u79C1\u58F0\u660E(http://privacy.msn.com)\uFF0C\u5728\u60A8\u7EE7\u7EED\u4F7F\u7528Windows Live Messenger\u524D\u8BF7\u901A\u8FC7PC\u8BBF\u95EE\u4E0A\u8FF0\u7F51\u7AD9\u9605\u8BFB\u76F8\u5173\u6761\u6B3E\u3002\u9009\u62E9\u201C\u6211\u63A5\u53D7\u201D\u8868\u660E\u60A8\u5DF2\u7ECF\u5B8C\u5168\u9605\u8BFB\u79FB\u52A8Windows Live\u4F7F\u7528\u6761\u6B3E\u548CMSN\u9690\u79C1\u58F0\u660E\uFF0C\u5E76\u63A5\u53D7\u79FB\u52A8Windows Live\u4F7F\u7528\u6761\u6B3E\u3002");
               // The label text is what the AlertForm branch matches on.
               termsDialog
                  .addCommand(new Command("\u6211\u63A5\u53D7", Command.OK, 1));
               termsDialog.addCommand(new Command("\u6211\u62D2\u7EDD", Command.BACK, 1));
               termsDialog.setCommandListener(this);
               Pica.display.setCurrent(termsDialog);
               return;
            }
            startLogin(true);
            return;
         }
         // Each notice's OK chains to the next notice (second, then third), or shows a pending
         // notice, or wakes the thread waiting on Pica.worker and shows progress.
         if (_command == okCommand) {
            if (Pica.worker.notice2 != null
               && Pica.worker.notice2.length() > 0) {
               // LoginForm(2) shows notice2 with errorOkCommand, whose handler moves on to
               // notice3.
               Pica.display.setCurrent(new LoginForm(2));
            } else if (Pica.smsEnabled) {
               Pica.showSubscribeNotice();
            } else if (Pica.upgradeOffered) {
               Pica.showDownloadNotice();
            } else {
               // notify must hold the monitor of Pica.worker, or it throws
               // IllegalMonitorStateException.
               synchronized (Pica.worker) {
                  Pica.worker.notify();
               }
               Pica.display.setCurrent(Pica.progressScreen);
               Pica.progressScreen.startAnimation();
            }
            return;
         }
         if (_command == errorOkCommand) {
            if (Pica.worker.notice3 != null
               && Pica.worker.notice3.length() > 0) {
               Pica.display.setCurrent(new LoginForm(3));
            } else if (Pica.smsEnabled) {
               Pica.showSubscribeNotice();
            } else if (Pica.upgradeOffered) {
               Pica.showDownloadNotice();
            } else {
               synchronized (Pica.worker) {
                  Pica.worker.notify();
               }
               Pica.display.setCurrent(Pica.progressScreen);
               Pica.progressScreen.startAnimation();
            }
            return;
         }
         // The third notice is the last one, so its OK goes straight to subscription, download or
         // waking the worker.
         if (_command == warningOkCommand) {
            if (Pica.smsEnabled) {
               Pica.showSubscribeNotice();
            } else if (Pica.upgradeOffered) {
               Pica.showDownloadNotice();
            } else {
               synchronized (Pica.worker) {
                  Pica.worker.notify();
               }
               Pica.display.setCurrent(Pica.progressScreen);
               Pica.progressScreen.startAnimation();
            }
            return;
         }
      } else if (_displayable instanceof AlertForm) {
         final String label = _command.getLabel();
         if (label.equals("\u6211\u63A5\u53D7")) {
            // Accepting starts the login at once; the dialog reference is dropped so a later login
            // builds a new one.
            startLogin(true);
            if (termsDialog != null) {
               termsDialog = null;
            }
         } else if (label.equals("\u6211\u62D2\u7EDD")) {
            // Rejecting returns to Pica.loginScreen without starting a login.
            Pica.display.setCurrent(Pica.loginScreen);
            if (termsDialog != null) {
               termsDialog = null;
            }
         }
      }
   }

   /**
    * Runs only when auto-login was stored as checked; unlike the login command, it skips the empty
    * and '@' checks and the terms dialog.
    */
   public final void autoLogin() {
      if (autoLoginState == 0) {
         account = emailField.getString();
         password = passwordField.getString();
         if (get(2) instanceof StringItem) {
            account = account + emailSuffixes[selectedAccountIndex];
         }
         startLogin(true);
      }
   }

   /**
    * Resets global login state and starts a fresh SessionThread. With false, the previous
    * session's queue is carried over, so Pica.worker must already exist. The queue is read before
    * Pica.worker is replaced.
    */
   public static void startLogin(boolean freshQueue) {
      Pica.nickname = "";
      Pica.logoutSent = false;
      Pica.logoutConfirmed = false;
      errorText = null;
      Pica.headerNickname = "";
      Pica.progressScreen = null;
      // A new splash canvas for each login, so the progress screen starts fresh.
      Pica.progressScreen = new SplashCanvas();
      Pica.contactSignedIn = false;
      // Created before the SessionThread because it is passed to its constructor.
      Pica.notifier = new Notifier();
      // The chained assignment clears all three flags that commandAction reads after each notice.
      Pica.smsEnabled = (Pica.upgradeOffered = (Pica.userCancelled = false));
      Vector savedQueue = null;
      if (!freshQueue) {
         savedQueue = Pica.worker.queue;
      }
      Pica.worker = new SessionThread(Pica.notifier);
      if (!freshQueue) {
         Pica.worker.queue = savedQueue;
      }
      Pica.worker.start();
   }

   /**
    * Writes account as a single UTF record in "loginaccount", replacing record 1 if it exists;
    * loadAccountName reads it when the form is built. Any exception is swallowed, leaving the
    * previous name.
    */
   public final void saveAccountName() {
      RecordStore store = null;
      try {
         final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
         final DataOutputStream dataoutputstream = new DataOutputStream(
            byteArrayOutputStream);
         dataoutputstream.writeUTF(account);
         final byte[] bytes = byteArrayOutputStream.toByteArray();
         byteArrayOutputStream.close();
         dataoutputstream.close();
         store = RecordStore.openRecordStore("loginaccount", true);
         if (store.getNumRecords() > 0) {
            store.setRecord(1, bytes, 0, bytes.length);
         } else {
            store.addRecord(bytes, 0, bytes.length);
         }
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Leaves loginAccount unchanged when the store is empty or the read fails.
    */
   private void loadAccountName() {
      RecordStore store = null;
      try {
         if ((store = RecordStore.openRecordStore("loginaccount", true)) != null
            && store.getNumRecords() > 0) {
            final byte[] data = store.getRecord(1);
            final DataInputStream datainputstream = new DataInputStream(
               new ByteArrayInputStream(data));
            loginAccount = datainputstream.readUTF();
            datainputstream.close();
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Each account has its own store, named by at most 32 characters of loginAccount, the RMS name
    * limit. Record 1 holds ints for proxy, account index, remember and auto-login, then UTF
    * strings for account, token, session key, notify and sync, in the order saveSettings writes them.
    * Record 2 holds the encrypted password. An empty loginAccount loads nothing.
    */
   private void loadSettings(boolean resetForm) {
      String storeName = null;
      RecordStore store = null;
      storeName = loginAccount;
      // E.g. a 40-character address uses its first 32 characters as the store name; saveSettings
      // cuts names the same way.
      if (storeName.length() > 32) {
         storeName = storeName.substring(0, 32);
      }
      try {
         if (!storeName.equals("")) {
            if ((store = RecordStore.openRecordStore(storeName,
               true)) != null
               && store.getNumRecords() > 0) {
               final byte[] data = store.getRecord(1);
               final DataInputStream datainputstream = new DataInputStream(
                  new ByteArrayInputStream(data));
               proxyState = datainputstream.readInt();
               // With false the stored index is read and thrown away, which keeps the on-screen
               // choice and keeps the stream lined up for the fields after it.
               if (resetForm) {
                  selectedAccountIndex = datainputstream.readInt();
               } else {
                  datainputstream.readInt();
               }
               rememberState = datainputstream.readInt();
               autoLoginState = datainputstream.readInt();
               loginAccount = datainputstream.readUTF();
               sessionToken = datainputstream.readUTF();
               sessionKey = datainputstream.readUTF();
               notifyEnabled = parseBoolean(datainputstream.readUTF());
               syncEnabled = parseBoolean(datainputstream.readUTF());
               datainputstream.close();
               if (rememberState == 0) {
                  // Record 2 is decrypted with BlockCipherUtil.key, the same key saveSettings
                  // encrypts with.
                  final byte[] encrypted = store.getRecord(2);
                  final byte[] decrypted = BlockCipherUtil.decrypt(encrypted,
                     BlockCipherUtil.key);
                  password = new String(decrypted);
               } else {
                  // Without a remembered password, a new form starts empty, while switching
                  // accounts during login keeps what the user typed.
                  password = resetForm
                     ? ""
                     : passwordField.getString();
               }
            } else {
               // A new account has no token, so the terms dialog will appear; both flags default
               // to true.
               sessionToken = null;
               syncEnabled = (notifyEnabled = true);
            }
         }
      } catch (Exception e) {
      }
      // The close has its own try, so it still runs after a read fails part way.
      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Rebuilds the account's store from scratch and then adds record 1 and record 2 in that order,
    * so the ids match those loadSettings reads. Exceptions are swallowed.
    */
   public final void saveSettings() {
      try {
         ByteArrayOutputStream bytearrayoutputstream = null;
         DataOutputStream dataoutputstream = null;
         String storeName = loginAccount;
         if (storeName.length() > 32) {
            storeName = storeName.substring(0, 32);
         }
         RecordStore.deleteRecordStore(storeName);
         RecordStore store;
         // A store that still holds records is deleted and reopened once more, so the two
         // addRecord calls below get ids 1 and 2.
         if ((store = RecordStore.openRecordStore(storeName, true))
            .getNumRecords() > 0) {
            store.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
            store = RecordStore.openRecordStore(storeName, true);
         }
         bytearrayoutputstream = new ByteArrayOutputStream();
         dataoutputstream = new DataOutputStream(bytearrayoutputstream);
         // Checkbox states are written as 0 or -1, in the field order loadSettings reads back.
         dataoutputstream.writeInt(proxyChoice.isSelected(0) ? 0 : -1);
         dataoutputstream.writeInt(selectedAccountIndex);
         dataoutputstream.writeInt(rememberPasswordChoice.isSelected(0) ? 0
            : -1);
         dataoutputstream.writeInt(autoLoginChoice.isSelected(0) ? 0 : -1);
         dataoutputstream.writeUTF(account);
         dataoutputstream.writeUTF(sessionToken);
         dataoutputstream.writeUTF(sessionKey);
         dataoutputstream.writeUTF(notifyEnabled ? "true" : "false");
         dataoutputstream.writeUTF(syncEnabled ? "true" : "false");
         final byte[] data = bytearrayoutputstream.toByteArray();
         dataoutputstream.close();
         byte[] encryptedPassword = null;
         // With remember unchecked, an empty record 2 is still written, so the layout stays at two
         // records.
         if (rememberPasswordChoice.isSelected(0)) {
            encryptedPassword = BlockCipherUtil.encrypt(password.getBytes(),
               BlockCipherUtil.key);
         } else {
            encryptedPassword = "".getBytes();
         }
         store.addRecord(data, 0, data.length);
         store.addRecord(encryptedPassword, 0, encryptedPassword.length);
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Only the exact string "true" gives true; any other value, including "TRUE", gives false.
    */
   private static boolean parseBoolean(final String value) {
      if (value.equals("true")) {
         return true;
      }
      return false;
   }

   /**
    * Resets the form before an account-type change; proxy goes back to Pica.proxyDefault rather
    * than to unchecked.
    */
   private void clearFields() {
      emailField.setString("");
      passwordField.setString("");
      rememberPasswordChoice.setSelectedIndex(0, false);
      autoLoginChoice.setSelectedIndex(0, false);
      proxyState = Pica.proxyDefault.equals("YES") ? 0 : -1;
      proxyChoice.setSelectedIndex(0, (proxyState == 0) ? true : false);
   }

   /**
    * One-button notice form; its okCommand goes on to notice2 or to the later steps in
    * commandAction.
    */
   public LoginForm(final String _arg) {
      super("\u63D0\u793A\u4FE1\u606F");
      okCommand = new Command("\u786E\u5B9A", 1, 1);
      append(_arg);
      addCommand(okCommand);
      setCommandListener(this);
   }

   /**
    * Builds the second or third notice from Pica.worker; any other index gives a form with no text
    * and no command.
    */
   private LoginForm(final int _idx) {
      super("\u63D0\u793A\u4FE1\u606F");
      if (_idx == 2) {
         errorOkCommand = new Command("\u786E\u5B9A", 1, 1);
         append(Pica.worker.notice2);
         addCommand(errorOkCommand);
      } else if (_idx == 3) {
         warningOkCommand = new Command("\u786E\u5B9A", 1, 1);
         append(Pica.worker.notice3);
         addCommand(warningOkCommand);
      }
      setCommandListener(this);
   }

   public final void itemStateChanged(final Item item) {
      if (item == emailField) {
         final String text = emailField.getString();
         final int selectedIndex = accountChoice.getSelectedIndex();
         if (selectedIndex <= 1) {
            // For the first two types the field holds only the user name, limited to 64
            // characters; the alert warns but leaves the text as it is.
            if (!Pica.isSafeText(text) || text.length() > 64) {
               Pica
                  .showErrorAlert(
                     "\u65E0\u6548\u7684\u7535\u5B50\u90AE\u4EF6\u5730\u5740\u3002",
                     this);
            }
         } else {
            // For a full address, the part before '@' may have at most 64 characters; with no '@',
            // or '@' first, the whole text is limited to 64. E.g. '@' at index 70 is rejected.
            if (text.indexOf("@") > 64 || (text.indexOf("@") <= 0
               && text.length() > 64) || !Pica.isSafeText(text)) {
               Pica
                  .showErrorAlert(
                     "\u65E0\u6548\u7684\u7535\u5B50\u90AE\u4EF6\u5730\u5740\u3002",
                     this);
            }
            String domain = "";
            // Splits at the first '@'; account holds the local part for now, and the login command
            // later overwrites it from emailField. The domain after '@' may have at most 48
            // characters.
            if (text.indexOf('@') >= 0) {
               account = text.substring(0, text.indexOf('@'));
               if (text.length() > account.length() + 1) {
                  domain = text.substring(text.indexOf('@') + 1);
               }
            }
            if (domain.length() > 48) {
               Pica
                  .showErrorAlert(
                     "\u65E0\u6548\u7684\u7535\u5B50\u90AE\u4EF6\u5730\u5740\u3002",
                     Pica.display.getCurrent());
            }
         }
      } else if (item == accountChoice) {
         // Any type change first clears the fields; only going back to the type chosen at
         // construction restores the stored address, password and checkboxes.
         clearFields();
         selectedAccountIndex = accountChoice.getSelectedIndex();
         if (previousAccountIndex == selectedAccountIndex) {
            loadAccountName();
            loadSettings(true);
            accountChoice.setSelectedIndex(selectedAccountIndex, true);
            if (selectedAccountIndex <= 1) {
               // previousAccount is cut at '@' when it has one; without '@' it is shown whole.
               if (previousAccount != null && previousAccount.length() != 0) {
                  if (previousAccount.indexOf("@") >= 0) {
                     emailField.setString(previousAccount.substring(0,
                        previousAccount.indexOf("@")));
                  } else {
                     emailField.setString(previousAccount);
                  }
               }
            } else {
               emailField.setString(previousAccount);
            }
            if (rememberState == 0) {
               passwordField.setString(password);
            }
            autoLoginChoice.setSelectedIndex(0, (autoLoginState == 0)
               ? true
               : false);
            proxyChoice.setSelectedIndex(0, (proxyState == 0) ? true : false);
            rememberPasswordChoice.setSelectedIndex(0, (rememberState == 0)
               ? true
               : false);
         }
         // get(2) is the hint when present, otherwise passwordField; inserting or deleting the
         // hint keeps index 2 as the signal login uses to add a suffix.
         final Item hintSlot = get(2);
         if (selectedAccountIndex <= 1) {
            emailField.setLabel("\u8F93\u5165\u7528\u6237\u540D");
            if (!(hintSlot instanceof StringItem)) {
               insert(2, domainHint);
            }
            domainHint.setText(emailSuffixes[selectedAccountIndex]);
         } else {
            emailField.setLabel("\u8F93\u5165\u5B8C\u6574\u7684Email\u5730\u5740");
            if (hintSlot instanceof StringItem) {
               delete(2);
            }
         }
      } else if (item == rememberPasswordChoice) {
         // Checking remember shows the security notice; unchecking it also clears auto-login,
         // since the password is filled in only when remember is stored.
         if (rememberPasswordChoice.isSelected(0)) {
            Pica.showDialog("\u7279\u522B\u63D0\u793A:", securityNotice, this);
         } else {
            autoLoginChoice.setSelectedIndex(0, false);
         }
      } else if (item == autoLoginChoice) {
         // Checking auto-login turns remember on, and shows the notice only if remember was not
         // already checked.
         if (autoLoginChoice.isSelected(0)) {
            if (!rememberPasswordChoice.isSelected(0)) {
               Pica.showDialog("\u7279\u522B\u63D0\u793A", securityNotice, this);
            }
            rememberPasswordChoice.setSelectedIndex(0, true);
         } else {
            return;
         }
      }
   }
}
