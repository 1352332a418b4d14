package pica;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Controllable;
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
	 * Starts a login: clears state, shows the connect screen and builds fresh tabs. The navigator
	 * must be added before selectTab(0), which reads index 0 of the screens.
	 */
	public final void startSession() {
		// Clear notification state
		resetState();
				
		state = 0;
		
		// A new queue drops chats left from an earlier session.
		Pica.chatQueue = null;
		Pica.chatQueue = new Vector();
		
		// Create the connect screen if necessary
		if (Pica.connectScreen == null) {
			Pica.connectScreen = new ConnectScreen();
		}
		// Show the connect screen
		Pica.display.setCurrent(Pica.connectScreen);
		Pica.connectScreen.start();
		retrying = false;
		
		// Create the tabs
		Pica.tabCanvas = new TabCanvas();
		Pica.navigator = new Navigator();
		Pica.tabCanvas.screens.addElement(Pica.navigator);
		Pica.messageLog = new MessageLog();
		Pica.sessionState = new SessionState();
		Pica.sessionFlag = false;
		Pica.sessionTimestamp = 0;
		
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
		if (Pica.connection.closed)	    return;
		
		// Set the notification state
		state = 1;
		
		// Show notification
		Pica.showAlert(msg, Pica.loginForm);
		
		// Clear the notification state
		resetState();
	}
	
	// Public notification error
	public final void showError(String msg) {
		// Check mode
		if (Pica.connection.closed)	    return;
		
		Pica.beginActivity();
		
		boolean writeFailure = false;
		
		// Show the notification
		try {
			if (!Pica.connectScreen.cancelled) {
				if (!retrying) {
					// State 5 is only set by waitBriefly, so an error after a send shows msg in an
					// error alert; any other error shows the fixed notice text instead.
					if (state > 4) {
						Pica.display.setCurrent(new Alert(Pica.texts[98], msg, null, AlertType.ERROR), Pica.loginForm);
					}
					else {
						showNotice(Pica.texts[99]);
					}
				}
				else {
					Pica.display.setCurrent(Pica.loginForm);
					Pica.showAlert(Pica.texts[99], Pica.loginForm);
					// The cancel flag is read again here, before it is cleared below, so the
					// session is only ended on a retry when the connect screen was not cancelled.
					writeFailure = !(Pica.connectScreen.cancelled);
				}
			}
			else {
				Pica.display.setCurrent(Pica.loginForm);
			}
			
			// Clear the cancel flag of the connect screen
			Pica.connectScreen.cancelled = false;
			
			// Clear the notification state
			resetState();
			
			// End the session
			if (writeFailure) {
				Pica.connection.aborted = true;
				Pica.loginForm.setActive(false);
			}
		}
		catch (Exception e) {
			// Return silently
		}
	}
	
	// Public method to pause the current operation
	public final void waitBriefly() throws Exception {
		// Check mode
		if (Pica.connection.closed)	    return;
				
		// Send the entered text
		String trID = Pica.loginForm.inputField.getString();
		// Sends the entered text; state 5 then makes a following showError show the error alert.
		Pica.connection.send(Pica.loginForm.userId, trID, "all");
				
		// Set the notification state
		state = 5;
		
		// Sleep period
		Thread.sleep(200);
	}
	
	// Notification notice, not fatal
	private void showNotice(String msg) {
		// Check mode
		if (Pica.connection.closed)	    return;
		
		// Set the notification state
		state = 4;
		
		// Show notification
		Pica.showAlert(msg, Pica.loginForm);
		
		// Clear the notification state
		resetState();
	}
	
	// Adds an entry to the contacts list
	public final void addEntry(String nowUser, String email, 
	String denyStatus, String alias) {
		// Check mode
		if (Pica.connection.closed)	    return;
				
		try {
			// Add the entry
			Pica.navigator.addEntry(nowUser, email, denyStatus, alias);
		}
		catch (Exception e) {
			// Return silently
		}
	}
	
	// Sets the status text and shows a notice
	public static void setTitle(String error) {
		Pica.statusText = error;
		Pica.statusHeader = TabCanvas.truncateText(Pica.statusText, 
			TabCanvas.ALIGN_START);
		Pica.statusLine = TabCanvas.truncateText(Pica.statusText, 
			TabCanvas.ALIGN_TIME);
		Pica.showTimedAlert(Pica.texts[100], 3000, Pica.tabCanvas);
	}
	
	// Shows the pending requests, if any
	public static void showPending() {
		Pica.requestsPending = true;
		if (Pica.requestsPending && Pica.tabCanvas != null && Pica.pendingRequests != null && 
		!Pica.pendingRequests.isEmpty()) {
			Pica.display.setCurrent(new MenuScreen(Pica.texts[101], 
				Pica.tabCanvas));
		}
	}

	// Queues a request of another user to add the current user
	public final void queueAsk(String nowUser, String userName, 
	String adding) {
		// Check mode
		if (Pica.connection.closed)	    return;
		
		// Ensure UI is available
		if (Pica.navigator == null)	    return;
		
		// Set the user name if not provided
		if (userName == null) {
			userName = nowUser.substring(0,
				nowUser.indexOf('@')).replace('%', '@');
		}
		
		// Only "ask" requests are queued, as "handle#name" strings.
		if (adding.equals("ask")) {
			Pica.pendingRequests.addElement(new StringBuffer().append(
				nowUser).append("#").append(userName).
			toString());
		}
	}
	
	// Update a contact entry
	public final void updateContact(String lowerCase, String header, 
	String name, String sl) {
		// Check mode
		if (Pica.connection.closed)	    return;
				
		// Update the entry
		try {
			if (header != null)	    header = header.toLowerCase();
			if (sl != null)	    sl = sl.toLowerCase();
			
			if (header != null) {
				Contact c = Pica.navigator.find(lowerCase);
				
				// Set the entry name to a sensible value
				String userName = "";
				try {
					userName = lowerCase.substring(0, 
						lowerCase.indexOf('@')).
						replace('%', '@');
				}
				catch (Exception e) {
					// Return silently
				}
				// A non-empty given name takes precedence over the one derived from the handle.
				if (name != null && name.length() > 0)	    userName 
					= name;
				
				// Handles not in the list are ignored.
				if (c != null) {
					Pica.navigator.updateContact(c, header, sl, name, 
						c.listType, (byte)-1, userName);
				}
			}
		}
		catch (Exception e) {
			// Return silently
		}
	}
	
	// Receive a message from the notification server
	public final void receiveMessage(String lowerCase, String s, 
	String cmdString) {
		// Check mode
		if (Pica.connection.closed)	    return;
				
		// Show the message
		try {
			Pica.beginActivity();
			
			// Store the message
			ChatMessage message = new ChatMessage(lowerCase, s, (byte)0, cmdString);
			Pica.messageLog.add(message);
			
			Contact contact = Pica.navigator.find(lowerCase);
			
			// Create a temporary contact for an unknown sender
			if (contact == null) {
				// The sender is not in the list, so this contact is only built for this call and
				// is never added to the navigator.
				String scrunch = lowerCase.substring(0, 
					lowerCase.indexOf("@")).
					replace('%', '@');
				contact = new Contact(lowerCase, "", "", scrunch, "", 
					scrunch, "", (byte)4, (byte)1);
				contact.shortName = TabCanvas.truncateText(scrunch, TabCanvas.ALIGN_END);
			}
			
			// Append to the open chat with this sender
			if (Pica.tabCanvas.screens.lastElement() instanceof ChatView && 
			Pica.chatView.contact.handle.equals(lowerCase)) {
				Pica.chatView.addMessage(message);
				Pica.chatView.addLink(new UrlLink());
				Pica.chatView.scrollToBottom();
			}
			
			// Passes the contact's own status, so updateStatus changes nothing but the unread and
			// online marks.
			updateStatus(contact, lowerCase, contact.status);
			
			// Sound a tone if appropriate
			if (Pica.loginForm.soundEnabled && (System.currentTimeMillis() - lastSoundTime) > 3000) {
				synchronized (this) {
					try {
						// Only one player exists at a time; the previous one is closed first so
						// its resources are released before the new sound is loaded.
						if (Pica.player != null) {
							Pica.player.close();
							Pica.player = null;
							System.gc();
						}
						
						in = null;
						
						// Load the message sound for playback
						in = getClass().getResourceAsStream("/sound/type.amr");
						
						// Create a player for the sound
						Pica.player = Manager.createPlayer(in, "audio/amr");
						
						// Prepare the player
						Pica.player.realize();
						Pica.player.prefetch();
						
						// Set the volume
						VolumeControl volume = (VolumeControl)((Controllable)(Pica.player)).getControl("VolumeControl");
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
			((Canvas)Pica.tabCanvas).repaint();
		}
		catch (Exception e) {
			// Return silently
		}
	}
	
	// Method to update the status when messages are received
	public static void updateStatus(Contact contact, 
	String lowerCase, byte status) {
		// Only contacts of the @msn.pica domain
		if (!(lowerCase.indexOf("@msn.pica") > 0) || 
		contact == null)
			return;
		
		contact.unread = true;
		
		// Friends that send messages are shown as online
		if (!contact.online) {
			// Offline contacts take the new status through the navigator; online ones only get the
			// field set.
			Pica.navigator.updateContact(contact, contact.statusCode, contact.clientInfo, 
				contact.nickName, contact.listType, status, contact.userName);
			contact.online = true;
		}
		else {
			contact.status = status;
		}
	}
	
	// Clear the notification state
	private void resetState() {
		// -1 marks no notification; resets progress and ends the activity begun elsewhere.
		state = -1;
		Pica.connectScreen.setProgress(0, Pica.display.getCurrent());
		Pica.endActivity();
	}
	
	// Method to handle contact list commands
	public final void handleCommand(String lowerCase, String control, 
		String status) {
		// Unknown control values are ignored.
		if (control.equals("remove")) {
			removeEntry(lowerCase, false);
		}
		else if (control.equals("block")) {
			markBlocked(lowerCase);
		}
		else if (control.equals("rmblk")) {
			removeBlock(lowerCase);
		}
		else if (control.equals("unblock")) {
			markNormal(lowerCase);
		}
		else if (control.equals("normal")) {
			addOrUpdate(lowerCase, status);
		}
	}
	
	private void removeBlock(String lowerCase) {
		// Passes true so removeEntry shows no alert of its own, leaving only this one. This alert
		// shows even when no entry was removed.
		removeEntry(lowerCase, true);
		Pica.showTimedAlert(Pica.texts[102], 3000, Pica.tabCanvas);
	}
	
	private void removeEntry(String lowerCase, boolean removeBlocked) {
		// Check mode
		if (Pica.connection.closed)	    return;
		
		Contact contact = Pica.navigator.find(lowerCase);
		// Taken before removal to compare with the count afterwards.
		int rowCount = Pica.navigator.getRowCount();
		if (contact != null) {
			Pica.navigator.removeContact(contact);
			Pica.navigator.onExit();
			// Clamps the selection after removal; it becomes -1 when the list is now empty.
			if (Pica.navigator.selectedIndex > Pica.navigator.itemCount - 1) {
				Pica.navigator.selectedIndex = Pica.navigator.itemCount - 1;
				Pica.navigator.onExit();
			}
			int newRowCount = Pica.navigator.getRowCount();
			Pica.navigator.onEnter();
			// Commands depend on the row count, so they are only rebuilt when removal changed it.
			if (newRowCount != rowCount) {
				Pica.navigator.removeCommands(Pica.tabCanvas, rowCount);
				Pica.navigator.addCommands(Pica.tabCanvas, newRowCount);
			}
			if (!removeBlocked)
				Pica.showTimedAlert(Pica.texts[103], 3000, Pica.tabCanvas);
		}
	}
	
	private static void markNormal(String lowerCase) {
		Contact contact;
		if ((contact = Pica.navigator.find(lowerCase)) == null)	    return;
		Pica.navigator.updateContact(contact, contact.statusCode, contact.clientInfo, contact.nickName, 
			"normal", (byte)-1, contact.userName);
		Pica.showTimedAlert(Pica.texts[104], 3000, Pica.tabCanvas);
	}
	
	private static void markBlocked(String lowerCase) {
		Contact contact;
		if ((contact = Pica.navigator.find(lowerCase)) != null) {
			Pica.navigator.updateContact(contact, contact.statusCode, contact.clientInfo, 
				contact.nickName, "block", (byte)-1, 
				contact.userName);
			if (contact.unread)	    contact.unread = false;
			Pica.showTimedAlert(Pica.texts[105], 3000, Pica.tabCanvas);
		}
	}
	
	private static void addOrUpdate(String lowerCase, 
	String domainName) {
		// Name derived from the address
		boolean add = true;
		String scrunch = lowerCase.substring(0, 
			lowerCase.indexOf("@")).replace('%', '@');
		
		// Reuse an existing entry or create a new one
		Contact contact = Pica.navigator.find(lowerCase);
		// An entry is only reused when it has kind 1 or status 7; otherwise a new Contact is built
		// and added.
		if ((contact != null && contact.kind == (byte)1) || 
		(contact != null && contact.status == (byte)7)) {
			// Mark the entry as a normal entry
			contact.set(lowerCase, "", "", scrunch, 
				domainName, scrunch, "", 
				(byte)7, (byte)0);
			add = false;
		}
		else {
			contact = new Contact(lowerCase, "", "", scrunch, 
				domainName, scrunch, "", 
				(byte)7, (byte)0);
		}
		contact.shortName = TabCanvas.truncateText(scrunch, TabCanvas.ALIGN_END);
		if (add)	    Pica.navigator.addContact(contact, contact.online);
		
		// Alert the user
		Displayable displ = Pica.display.getCurrent();
		// With requests still pending, the alert returns to the current screen rather than the
		// tabs.
		if (Pica.pendingRequests == null || Pica.pendingRequests.isEmpty())
			Pica.showTimedAlert(Pica.texts[106], 3000, Pica.tabCanvas);
		else
			Pica.showTimedAlert(Pica.texts[106], 3000, displ);
	}
	
	public final void playerUpdate(Player player, String s, Object eventData) {
		if (s == PlayerListener.END_OF_MEDIA) {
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
					in = null;
				}
			}
			catch (Exception ex) {
				// Return silently
			}
		}
	}
	
	public final void updateEntry(String username, String nickName, String flag, 
			int serviceId, String[][] details, String domainName, String displayName) {
		if (Pica.connection.closed)	    return;
		
		try {
			ListEntry contact = null;
			
			// An empty new nickname keeps the name already in the list.
			if ((contact = Pica.trackList.find(username)) != null && (nickName == null || nickName.length() == 0))	nickName = contact.name;
			
			Pica.trackList.update(username, nickName, flag, serviceId, details, domainName, displayName);
		}
		catch (Exception e) {}
		
		System.gc();
	}
	
	public static void showMessageFrom(String userHandle, String status) {
		String text = null;
		
		// Show the message
		text = "\n" + Pica.trackList.find(userHandle).name + "\n" + Pica.texts[194] + "\uff1a" + status;
		Pica.showInfo(Pica.texts[194], text, Pica.tabCanvas);
	}
}
