package pica;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Handles the notifications coming from the connection
public final class Notifier implements PlayerListener {
	// Notification state
	public byte state = -1;
	
	// Retry flag
	private boolean retrying = false;
	
	// Time the message sound was last played
	private long lastSoundTime = 0;
	
	// Stream of the message sound
	InputStream in = null;
	
	/**
	 * Starts a login: clears state, shows the connect screen and builds fresh tabs. The contact list
	 * must be added before selectTab(0), which reads index 0 of the screens.
	 */
	public final void startSession() {
		// Clear notification state
		resetState();
				
		state = 0;
		
		// A new queue drops chats left from an earlier session.
		Pica.chatQueue = new Vector();
		
		// Create the connect screen if necessary
		if (Pica.progressScreen == null) {
			Pica.progressScreen = new SplashCanvas();
		}
		// Show the connect screen
		Pica.display.setCurrent(Pica.progressScreen);
		Pica.progressScreen.startAnimation();
		retrying = false;
		
		// Create the tabs
		Pica.tabCanvas = new TabCanvas();
		Pica.contactList = new ContactListScreen();
		Pica.tabCanvas.screens.addElement(Pica.contactList);
		Pica.messageLog = new ItemCacheList();
		Pica.imageLoader = new WebBrowser();
		Pica.reconnecting = false;
		Pica.lastActivityTime = 0;
		
		// Show the first tab
		Pica.tabCanvas.selectTab(0);
		
		// Create the request queue
		Pica.pendingRequests = new Vector();
	}
	
	// Public notification method
	public final void refresh() {
		try {
			// Clear the notification state
			resetState();
		}
		catch (Exception e) {
			// Return silently
		}
	}
	
	// Public notification message
	public final void showMessage(String msg) {
		// Check mode
		if (Pica.worker.stopping)	    return;
		
		// Set the notification state
		state = 1;
		
		// Show notification
		Pica.showErrorAlert(msg, Pica.loginScreen);
		
		// Clear the notification state
		resetState();
	}
	
	// Public notification error
	public final void showError(String msg) {
		// Check mode
		if (Pica.worker.stopping)	    return;
		
		Pica.waitForAlertDismiss();
		
		boolean endSession = false;
		
		// Show the notification
		try {
			if (!Pica.progressScreen.loggedOut) {
				if (!retrying) {
					// State 5 is only set by sendLogin, so an error after a send shows msg in an
					// error alert; any other error shows the fixed notice text instead.
					if (state > 4) {
						Pica.display.setCurrent(new Alert(Pica.messages[98], msg, null, AlertType.ERROR), Pica.loginScreen);
					}
					else {
						showNotice(Pica.messages[99]);
					}
				}
				else {
					Pica.display.setCurrent(Pica.loginScreen);
					Pica.showErrorAlert(Pica.messages[99], Pica.loginScreen);
					// The cancel flag is read again here, before it is cleared below, so the
					// session is only ended on a retry when the connect screen was not cancelled.
					endSession = !(Pica.progressScreen.loggedOut);
				}
			}
			else {
				Pica.display.setCurrent(Pica.loginScreen);
			}
			
			// Clear the cancel flag of the connect screen
			Pica.progressScreen.loggedOut = false;
			
			// Clear the notification state
			resetState();
			
			// End the session
			if (endSession) {
				Pica.worker.aborted = true;
				Pica.loginScreen.startSession(false);
			}
		}
		catch (Exception e) {
			// Return silently
		}
	}
	
	// Public method to pause the current operation
	public final void sendLogin() throws Exception {
		// Check mode
		if (Pica.worker.stopping)	    return;
				
		// Send the entered text
		String password = Pica.loginScreen.passwordField.getString();
		// Sends the entered text; state 5 then makes a following showError show the error alert.
		Pica.worker.sendMsnLogin(Pica.loginScreen.userName, password, "all");
				
		// Set the notification state
		state = 5;
		
		// Sleep period
		Thread.sleep(200);
	}
	
	// Notification notice, not fatal
	private void showNotice(String msg) {
		// Check mode
		if (Pica.worker.stopping)	    return;
		
		// Set the notification state
		state = 4;
		
		// Show notification
		Pica.showErrorAlert(msg, Pica.loginScreen);
		
		// Clear the notification state
		resetState();
	}
	
	// Adds an entry to the contacts list
	public final void addEntry(String jid, String name, 
	String gbcode, String subscription) {
		// Check mode
		if (Pica.worker.stopping)	    return;
				
		try {
			// Add the entry
			Pica.contactList.updateContact(jid, name, gbcode, subscription);
		}
		catch (Exception e) {
			// Return silently
		}
	}
	
	// Sets the status text and shows a notice
	public static void setNickname(String nickname) {
		Pica.nickname = nickname;
		Pica.headerNickname = TabCanvas.truncateText(Pica.nickname, 
			TabCanvas.ALIGN_START);
		Pica.chatNickname = TabCanvas.truncateText(Pica.nickname, 
			TabCanvas.ALIGN_TIME);
		Pica.showInfoAlert(Pica.messages[100], 3000, Pica.tabCanvas);
	}
	
	// Shows the pending requests, if any
	public static void showPending() {
		Pica.requestsAnswered = true;
		if (Pica.requestsAnswered && Pica.tabCanvas != null && Pica.pendingRequests != null && 
		!Pica.pendingRequests.isEmpty()) {
			Pica.display.setCurrent(new SettingsForm(Pica.messages[101], 
				Pica.tabCanvas));
		}
	}

	// Queues a request of another user to add the current user
	public final void queueAsk(String jid, String name, 
	String subscription) {
		// Check mode
		if (Pica.worker.stopping)	    return;
		
		// Ensure UI is available
		if (Pica.contactList == null)	    return;
		
		// Set the user name if not provided
		if (name == null) {
			name = jid.substring(0,
				jid.indexOf('@')).replace('%', '@');
		}
		
		// Only "ask" requests are queued, as "handle#name" strings.
		if (subscription.equals("ask")) {
			Pica.pendingRequests.addElement(new StringBuffer().append(
				jid).append("#").append(name).
			toString());
		}
	}
	
	// Update a contact entry
	public final void updateContact(String jid, String type, 
	String statusText, String show) {
		// Check mode
		if (Pica.worker.stopping)	    return;
				
		// Update the entry
		try {
			if (type != null)	    type = type.toLowerCase();
			if (show != null)	    show = show.toLowerCase();
			
			if (type != null) {
				ListEntry c = Pica.contactList.findContact(jid);
				
				// Set the entry name to a sensible value
				String userName = "";
				try {
					userName = jid.substring(0, 
						jid.indexOf('@')).
						replace('%', '@');
				}
				catch (Exception e) {
					// Return silently
				}
				// A non-empty status text takes precedence over the name derived from the handle.
				if (statusText != null && statusText.length() > 0)	    userName 
					= statusText;
				
				// Handles not in the list are ignored.
				if (c != null) {
					Pica.contactList.applyPresence(c, type, show, statusText, 
						c.extra, (byte)-1, userName);
				}
			}
		}
		catch (Exception e) {
			// Return silently
		}
	}
	
	// Receive a message from the notification server
	public final void receiveMessage(String jid, String body, 
	String extra) {
		// Check mode
		if (Pica.worker.stopping)	    return;
				
		// Show the message
		try {
			Pica.waitForAlertDismiss();
			
			// Store the message
			ChatMessage message = new ChatMessage(jid, body, (byte)0, extra);
			Pica.messageLog.put(message);
			
			ListEntry contact = Pica.contactList.findContact(jid);
			
			// Create a temporary contact for an unknown sender
			if (contact == null) {
				// The sender is not in the list: a temporary contact (list type 1), which
				// updateStatus below puts into the "in conversation" group.
				String userName = jid.substring(0, 
					jid.indexOf("@")).
					replace('%', '@');
				contact = new ListEntry(jid, "", "", userName, "", 
					userName, "", (byte)4, (byte)1);
				contact.label = TabCanvas.truncateText(userName, TabCanvas.ALIGN_END);
			}
			
			// Append to the open chat with this sender
			if (Pica.tabCanvas.screens.lastElement() instanceof ListPage && 
			Pica.chatWindow.session.key.equals(jid)) {
				Pica.chatWindow.appendItem(message);
				Pica.chatWindow.appendItem(new UrlLink());
				Pica.chatWindow.scrollToBottom();
			}
			
			// Passes the contact's own status, so updateStatus changes nothing but the unread and
			// online marks.
			updateStatus(contact, jid, contact.iconIndex);
			
			// Sound a tone if appropriate
			if (Pica.loginScreen.messageSoundEnabled && (System.currentTimeMillis() - lastSoundTime) > 3000) {
				synchronized (this) {
					try {
						// Only one player exists at a time; the previous one is closed first so
						// its resources are released before the new sound is loaded.
						if (Pica.player != null) {
							Pica.player.close();
							Pica.player = null;
							System.gc();
						}
						
						if (in != null) in.close();
						in = null;
						
						// Load the message sound for playback
						in = getClass().getResourceAsStream("/sound/type.amr");
						
						// Create a player for the sound
						Pica.player = Manager.createPlayer(in, "audio/amr");
						
						// Prepare the player
						Pica.player.realize();
						Pica.player.prefetch();
						
						// Set the volume
						VolumeControl volume = (VolumeControl) Pica.player.getControl("VolumeControl");
						// The control may be missing on some devices; 100 is the top of the
						// VolumeControl range 0 to 100.
						if (volume != null) {
							volume.setLevel(100);
						}
						
						// Lets playerUpdate close and drop the player once the sound ends.
						Pica.player.addPlayerListener(this);
						
						Pica.player.start();
					}
					catch (Exception ex) {
						// Return silently
					}
				}
			}
			lastSoundTime = System.currentTimeMillis();
			
			// Repaint screen
			Pica.tabCanvas.repaint();
		}
		catch (Exception e) {
			// Return silently
		}
	}
	
	// Method to update the status when messages are received
	public static void updateStatus(ListEntry contact, 
	String jid, byte status) {
		// Only contacts of the @msn.pica domain
		if (!(jid.indexOf("@msn.pica") > 0) || 
		contact == null)
			return;
		
		contact.unread = true;
		
		// Friends that send messages are shown as online
		if (!contact.chatting) {
			// A contact not yet chatting takes the new status through the contact list; one already
			// chatting only gets the icon set.
			Pica.contactList.applyPresence(contact, contact.type, contact.show, 
				contact.detail, contact.extra, status, contact.nickname);
			contact.chatting = true;
		}
		else {
			contact.iconIndex = status;
		}
	}
	
	// Clear the notification state
	private void resetState() {
		// -1 marks no notification; resets progress and ends the activity begun elsewhere.
		state = -1;
		// The connect screen may not exist yet when a session starts; startSession creates it.
		if (Pica.progressScreen != null) Pica.progressScreen.setState(0, Pica.display.getCurrent());
		Pica.releaseResources();
	}
	
	// Method to handle contact list commands
	public final void handleRosterItem(String jid, String subscription, 
		String gbcode) {
		// Unknown control values are ignored.
		if (subscription.equals("remove")) {
			removeEntry(jid, false);
		}
		else if (subscription.equals("block")) {
			markBlocked(jid);
		}
		else if (subscription.equals("rmblk")) {
			removeBlock(jid);
		}
		else if (subscription.equals("unblock")) {
			markNormal(jid);
		}
		else if (subscription.equals("normal")) {
			addOrUpdate(jid, gbcode);
		}
	}
	
	private void removeBlock(String jid) {
		// Passes true so removeEntry shows no alert of its own, leaving only this one. This alert
		// shows even when no entry was removed.
		removeEntry(jid, true);
		Pica.showInfoAlert(Pica.messages[102], 3000, Pica.tabCanvas);
	}
	
	private void removeEntry(String jid, boolean silent) {
		// Check mode
		if (Pica.worker.stopping)	    return;
		
		ListEntry contact = Pica.contactList.findContact(jid);
		// Taken before removal to compare with the command set afterwards.
		int oldSet = Pica.contactList.commandSet();
		if (contact != null) {
			Pica.contactList.removeFromGroup(contact);
			Pica.contactList.prepareLayout();
			// Clamps the selection after removal; it becomes -1 when the list is now empty.
			if (Pica.contactList.selectedIndex > Pica.contactList.itemCount - 1) {
				Pica.contactList.selectedIndex = Pica.contactList.itemCount - 1;
				Pica.contactList.prepareLayout();
			}
			int newSet = Pica.contactList.commandSet();
			Pica.contactList.restartMarquee();
			// Commands depend on the command set, so they are only rebuilt when removal changed it.
			if (newSet != oldSet) {
				Pica.contactList.removeCommands(Pica.tabCanvas, oldSet);
				Pica.contactList.addCommands(Pica.tabCanvas, newSet);
			}
			if (!silent)
				Pica.showInfoAlert(Pica.messages[103], 3000, Pica.tabCanvas);
		}
	}
	
	private static void markNormal(String jid) {
		ListEntry contact;
		if ((contact = Pica.contactList.findContact(jid)) == null)	    return;
		Pica.contactList.applyPresence(contact, contact.type, contact.show, contact.detail, 
			"normal", (byte)-1, contact.nickname);
		Pica.showInfoAlert(Pica.messages[104], 3000, Pica.tabCanvas);
	}
	
	private static void markBlocked(String jid) {
		ListEntry contact;
		if ((contact = Pica.contactList.findContact(jid)) != null) {
			Pica.contactList.applyPresence(contact, contact.type, contact.show, 
				contact.detail, "block", (byte)-1, 
				contact.nickname);
			if (contact.unread)	    contact.unread = false;
			Pica.showInfoAlert(Pica.messages[105], 3000, Pica.tabCanvas);
		}
	}
	
	private static void addOrUpdate(String jid, 
	String gbcode) {
		// Name derived from the address
		boolean add = true;
		String userName = jid.substring(0, 
			jid.indexOf("@")).replace('%', '@');
		
		// Reuse an existing entry or create a new one
		ListEntry contact = Pica.contactList.findContact(jid);
		// An entry is only reused when it has kind 1 or status 7; otherwise a new ListEntry is
		// built and added.
		if ((contact != null && contact.style == (byte)1) || 
		(contact != null && contact.iconIndex == (byte)7)) {
			// Mark the entry as a normal entry
			contact.set(jid, "", "", userName, 
				gbcode, userName, "", 
				(byte)7, (byte)0);
			add = false;
		}
		else {
			contact = new ListEntry(jid, "", "", userName, 
				gbcode, userName, "", 
				(byte)7, (byte)0);
		}
		contact.label = TabCanvas.truncateText(userName, TabCanvas.ALIGN_END);
		if (add)	    Pica.contactList.setActive(contact, contact.chatting);
		
		// Alert the user
		Displayable current = Pica.display.getCurrent();
		// With requests still pending, the alert returns to the current screen rather than the
		// tabs.
		if (Pica.pendingRequests == null || Pica.pendingRequests.isEmpty())
			Pica.showInfoAlert(Pica.messages[106], 3000, Pica.tabCanvas);
		else
			Pica.showInfoAlert(Pica.messages[106], 3000, current);
	}
	
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event == PlayerListener.END_OF_MEDIA) {
			try {
				if (Pica.player != null) {
					// Released here so the next message does not have to close it; set to null so
					// receiveMessage skips its close step.
					Pica.player.deallocate();
					Pica.player.close();
					Pica.player = null;
					System.gc();
				}
				
				if (in != null) {
					in.close();
					in = null;
				}
			}
			catch (Exception ex) {
				// Return silently
			}
		}
	}
	
	public final void updateEntry(String id, String title, String folder, 
			int iconIndex, String[][] actions, String mode, String params) {
		if (Pica.worker.stopping)	    return;
		
		try {
			ServiceEntry entry = null;
			
			// An empty new nickname keeps the name already in the list.
			if ((entry = Pica.serviceList.findTrack(id)) != null && (title == null || title.length() == 0))	title = entry.title;
			
			Pica.serviceList.addTrack(id, title, folder, iconIndex, actions, mode, params);
		}
		catch (Exception e) {}
		
		System.gc();
	}
	
	public static void showMessageFrom(String id, String status) {
		String text = null;
		
		// Handles not in the list are ignored.
		ServiceEntry track = Pica.serviceList.findTrack(id);
		if (track == null) return;
		
		// Show the message
		text = "\n" + track.title + "\n" + Pica.messages[194] + "\uff1a" + status;
		Pica.showDialog(Pica.messages[194], text, Pica.tabCanvas);
	}
}
