import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import pica.*;

public final class ContactListScreen extends ScrollableList {

	public Buddy chattingGroup = null;
	public Buddy onlineGroup = null;
	public int rowCount;
	private Command statusCommand;
	private Command addContactCommand;
	private Command helpCommand;
	private Command settingsCommand;
	private Command confirmLogoutCommand;
	private Command cancelLogoutCommand;
	private Command exitCommand;
	private Command confirmExitCommand;
	private Command cancelExitCommand;
	private Command sendMessageCommand;
	private Command logoutCommand;
	private Command detailsCommand;
	private Command messageCommand;
	private Command endChatCommand;
	private Command deleteContactCommand;
	private Command confirmDeleteCommand;
	private Command cancelDeleteCommand;
	private String pendingAddress;

	/**
	 * class constructor
	 */
	public ContactListScreen() {
		try {
			// The order sets the chattingGroup header as row 0 and the online header after it.
			// Type bytes 1 and 2 match the kinds from statusKind, and addToGroup checks for 1.
			chattingGroup = new Buddy("\u6b63\u5728\u5bf9\u8bdd", (byte) 1);
			onlineGroup = new Buddy("\u8054\u673a", (byte) 2);
			addItem(chattingGroup);
			addItem(onlineGroup);
		} catch (Exception e) {
		}
		confirmLogoutCommand = new Command("\u786e\u5b9a", Command.SCREEN, 1);
		cancelLogoutCommand = new Command("\u53d6\u6d88", Command.BACK, 0);
		confirmDeleteCommand = new Command("\u786e\u5b9a", Command.SCREEN, 1);
		cancelDeleteCommand = new Command("\u53d6\u6d88", Command.BACK, 0);
		confirmExitCommand = new Command("\u786e\u5b9a", Command.SCREEN, 1);
		cancelExitCommand = new Command("\u53d6\u6d88", Command.BACK, 0);
		statusCommand = new Command("\u6211\u7684\u72b6\u6001", Command.SCREEN, 2);
		addContactCommand = new Command("\u6dfb\u52a0\u8054\u7cfb\u4eba", Command.SCREEN, 3);
		settingsCommand = new Command("\u4e2a\u4eba\u8bbe\u7f6e", Command.SCREEN, 4);
		sendMessageCommand = new Command("\u53d1\u9001\u6d88\u606f\u7ed9...", Command.SCREEN, 5);
		logoutCommand = new Command("\u6ce8\u9500", Command.SCREEN, 7);
		helpCommand = new Command("\u5e2e\u52a9", Command.SCREEN, 10);
		exitCommand = new Command("\u9000\u51fa", Command.BACK, 0);
		messageCommand = new Command("\u53d1\u6d88\u606f", Command.SCREEN, 0);
		endChatCommand = new Command("\u7ed3\u675f\u5bf9\u8bdd", Command.SCREEN, 0);
		detailsCommand = new Command("\u8be6\u7ec6\u8d44\u6599", Command.SCREEN, 1);
		deleteContactCommand = new Command("\u5220\u9664\u8054\u7cfb\u4eba", Command.SCREEN, 5);
	}

	// helper methods
	/**
	 * Find the contact from a list of contact contacts by using the key ID
	 * @param key Key ID
	 * @return Found contact object, or null if it's not found.
	 */
	public final ListEntry findContact(String key) {
		for (int j = 0; j < size(); j++) {
			Buddy group = (Buddy) getItem(j);
			ScrollableList list = group.items;
			for (int k = 0; k < list.size(); k++) {
				ListEntry c = (ListEntry) list.getItem(k);
				// Matching relies on ListEntry's equals accepting the key string.
				if (c.equals(key)) {
					return c;
				}
			}
		}
		return null;
	}

	/**
	 * Get the parent node of the contact
	 * @param c Contact node
	 * @return Parent node of contact
	 */
	public final Buddy groupOf(ListEntry c) {
		Buddy group = null;
		int kind;
		if ((kind = statusKind(c)) == 1) {
			group = chattingGroup;
		} else if (kind == 2) {
			group = onlineGroup;
		}
		// Returns null when statusKind is 0.
		return group;
	}

	/**
	 * Obtain status type
	 * @param contact Contact item object
	 * @return Status, {@code 1} means Chatting, 
	 * {@code 2} means Online, {@code 0} means unknown
	 */
	public static int statusKind(ListEntry contact) {
		int kind = 0;
		// The chatting flag wins over the icon. selectedKind repeats
		// these tests and must be kept in step with them.
		if (contact.iconIndex == 1 || contact.iconIndex == 0 || contact.chatting) {
			kind = 1;
		} else if ((contact.iconIndex == 4 && !contact.chatting)
				|| (contact.iconIndex == 6 && !contact.chatting)
				|| (contact.iconIndex == 5 && !contact.chatting)) {
			kind = 2;
		}
		return kind;
	}

	/**
	 * @return 0 mean a group or nothing selected, 1 mean chatting contact selected, 
	 * 2 mean online contact selected
	 */
	public final int selectedKind() {
		int kind = 0;
		if (selectedItem instanceof Buddy) {
			//a group is selected
			kind = 0;
		} else if (selectedItem instanceof ListEntry) {
			ListEntry contact = (ListEntry) selectedItem;
			if (contact.iconIndex == 1 || contact.iconIndex == 0 || contact.chatting) {
				kind = 1;
			} else if ((contact.iconIndex == 4 && !contact.chatting)
					|| (contact.iconIndex == 6 && !contact.chatting)
					|| (contact.iconIndex == 5 && !contact.chatting)) {
				kind = 2;
			}
		}
		return kind;
	}

	/**
	 * Adds the main menu commands to the canvas and makes it the command listener
	 * 
	 * @param canvas Main canvas
	 */
	public final void addCommands(TabCanvas canvas) {
		canvas.addCommand(addContactCommand);
		canvas.addCommand(statusCommand);
		canvas.addCommand(logoutCommand);
		canvas.addCommand(settingsCommand);
		canvas.addCommand(helpCommand);
		canvas.addCommand(exitCommand);
		canvas.addCommand(sendMessageCommand);
		canvas.setCommandListener(canvas);
	}

	/**
	 * Replaces the commands of the previous selection kind with those of the new one
	 * @param canvas Main canvas
	 * @param oldSet previous selection kind, 0/1/2
	 * @param newSet new selection kind, 0/1/2
	 * @see #selectedKind()
	 */
	public final void switchCommands(TabCanvas canvas, int oldSet, int newSet) {
		// Argument values follow selectedKind: 0 is a group or nothing, 1 is a chatting contact, 2
		// is an online contact. detailsCommand is shared by kinds 1 and 2, so it is removed before
		// it is added again.
		if (oldSet == 0) {
			canvas.removeCommand(sendMessageCommand);
		} else if (oldSet == 1) {
			canvas.removeCommand(endChatCommand);
			canvas.removeCommand(detailsCommand);
		} else if (oldSet == 2) {
			canvas.removeCommand(messageCommand);
			canvas.removeCommand(detailsCommand);
			canvas.removeCommand(deleteContactCommand);
		}
		if (newSet == 0) {
			canvas.addCommand(sendMessageCommand);
		} else if (newSet == 1) {
			canvas.addCommand(endChatCommand);
			canvas.addCommand(detailsCommand);
		} else if (newSet == 2) {
			canvas.addCommand(messageCommand);
			canvas.addCommand(detailsCommand);
			canvas.addCommand(deleteContactCommand);
		}
		canvas.setCommandListener(canvas);
	}

	/**
	 * Handles a command chosen on the contact list
	 * @param paramCommand The executed command
	 */
	public final void onCommand(Command command) {
		if (command == statusCommand) {
			Pica.display.setCurrent(new SettingsForm(Pica.tabCanvas));
		} else if (command == endChatCommand) {
			closeChat();
		} else if (command == sendMessageCommand) {
			if (Pica.presence == 9) {
				Pica.showInfoAlert("\u5728\u8131\u673a\u72b6\u6001\u4e0b\u4e0d\u80fd\u53d1\u9001\u4fe1\u606f", 3000, Pica.tabCanvas);
			} else {
				Pica.display.setCurrent(new AddContactForm("发送消息给:", true));
			}
		} else if (command == detailsCommand) {
			showDetails();
		} else if (command == deleteContactCommand) {
			confirmDeleteContact();
		} else if (command == confirmDeleteCommand) {
			deleteContact();
		} else if (command == cancelDeleteCommand) {
			Pica.display.setCurrent(Pica.tabCanvas);
		} else if (command == addContactCommand) {
			Pica.display.setCurrent(new AddContactForm("\u6dfb\u52a0\u8054\u7cfb\u4eba", false));
		} else if (command == helpCommand) {
			showHelp();
		} else if (command == settingsCommand) {
			Pica.display.setCurrent(new SettingsForm());
		} else if (command == logoutCommand) {
			// The state and the current screen are recorded before a confirm dialog may replace
			// it.
			Pica.progressScreen.setState(6, Pica.display.getCurrent());
			if (chattingGroup.items.size() > 0) {
				showConfirm("\u63d0\u793a", "\u7ed3\u675f\u6240\u6709\u5bf9\u8bdd\u5e76\u4e14\u6ce8\u9500?",
						confirmLogoutCommand, cancelLogoutCommand);
			} else {
				logout();
			}
		} else if (command == confirmLogoutCommand) {
			logout();
		} else if (command == cancelLogoutCommand) {
			Pica.display.setCurrent(Pica.tabCanvas);
		} else if (command == exitCommand) {
			Pica.progressScreen.setState(8, Pica.display.getCurrent());
			confirmExit();
		} else if (command == confirmExitCommand) {
			exitApp();
		} else if (command == cancelExitCommand) {
			Pica.display.setCurrent(Pica.tabCanvas);
		} else if (command == messageCommand) {
			openChatWith();
		}
	}

	/**
	 * Close a chat conversation
	 */
	private void closeChat() {
		// unread false and marked true make refreshContact clear chatting, so a style 0
		// contact moves from the chatting group to the online group.
		ListEntry contact = (ListEntry) selectedItem;
		contact.unread = false;
		contact.marked = true;
		if (contact.style == 0 && contact.iconIndex != 7) {
			updateContact(contact, contact.type, contact.show, contact.detail, contact.extra, contact.iconIndex, false);
		} else if (contact.style == 1 || contact.iconIndex == 7) {
			removeContact(contact);
			prepareLayout();
			// If the selection falls onto a group header, the chatting commands are replaced by
			// the group command.
			if (selectedItem instanceof Buddy) {
				switchCommands(Pica.tabCanvas, 1, 0);
			}
		}
	}

	/**
	 * Popup a confirm dialog in the foreground for confirming deleting a user
	 * @see #deleteContact()
	 */
	private void confirmDeleteContact() {
		if (selectedItem instanceof Buddy) {
			return;
		}
		ListEntry contact;
		if ((contact = (ListEntry) selectedItem) == null) {
			return;
		}
		String me = new StringBuffer(String.valueOf(Pica.loginScreen.userName.replace(
				'@', '%'))).append("@").append(LoginForm.passportDomain)
				.toString();
		if (contact.key.equals(me)) {
			Pica.showErrorAlert("\u60a8\u4e0d\u80fd\u522a\u9664\u81ea\u5df1", Pica.tabCanvas);
			return;
		}
		// Kept for deleteContact, which runs later when the confirm command arrives.
		pendingAddress = ((ListEntry) selectedItem).key;
		showConfirm("\u63d0\u793a",
				"\u5220\u9664\u6b64\u4eba\u5c06\u4f1a\u5c06\u5176\u4ece\u60a8\u7684\u8054\u7cfb\u4eba\u540d\u5355\u4e2d\u79fb\u9664\u3002\u4f46\u5e76\u4e0d\u80fd\u963b\u6b62\u4ed6/\u5979\u53ef\u4ee5\u770b\u5230\u60a8\u7684\u8054\u673a\u72b6\u6001\u6216\u5411\u60a8\u53d1\u751f\u6d88\u606f\n\u60a8\u662f\u5426\u5220\u9664\u8be5\u8054\u7cfb\u4eba\uff1f",
				confirmDeleteCommand, cancelDeleteCommand);
	}

	/**
	 * Removes the pending contact from the contact list on the server
	 * @see #confirmDeleteContact()
	 */
	private void deleteContact() {
		try {
			Pica.progressScreen.setState(4, Pica.display.getCurrent());
			Pica.worker.modifyRosterItem(pendingAddress, "remove");
			Pica.display.setCurrent(Pica.progressScreen);
			Pica.progressScreen.startAnimation();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Show the contact details
	 */
	private void showDetails() {
		if (selectedItem instanceof Buddy) {
			return;
		}
		ListEntry contact;
		if ((contact = (ListEntry) selectedItem) == null) {
			return;
		}
		String statusText = "";
		switch (contact.iconIndex) {
		case 4:
			statusText = "\u8054\u673a";
			break;

		case 5:
			statusText = "\u5fd9\u788c";
			break;

		case 6:
			statusText = "\u79bb\u5f00";
			break;

		case 9:
			statusText = "\u663e\u793a\u4e3a\u8131\u673a";
			break;
		default:
			break;
		}
		// Style 1 contacts show a blank status whatever their icon.
		if (contact.style == 1) {
			statusText = " ";
		}
		String displayName = contact.detail;
		// Reverses the key encoding: the part before the first '@', with '%' turned back into '@'.
		Pica.showDialog("详细资料:", "电子邮件地址：" + contact.key.substring(0, contact.key.indexOf('@')).replace('%', '@') + "\n" + "显示名：" + displayName + "\n" + "状态：" + statusText, Pica.tabCanvas);
	}

	private void showHelp() {
		Pica.showDialog("\u5e2e\u52a9", helpText, Pica.tabCanvas);
	}

	private static void logout() {
		try {
			Pica.presence = 7;
			Pica.worker.logoutMsn();
			Pica.display.setCurrent(Pica.progressScreen);
			Pica.progressScreen.startAnimation();
		} catch (Exception e) {
			return;
		}
	}

	private static void exitApp() {
		try {
			Pica.presence = 16;
			Pica.worker.logoutMsn();
			Pica.display.setCurrent(Pica.progressScreen);
			Pica.progressScreen.startAnimation();
		} catch (Exception e) {
			return;
		}
	}

	private void confirmExit() {
		if (chattingGroup.items.size() > 0) {
			showConfirm("\u63d0\u793a", "\u7ed3\u675f\u6240\u6709\u5bf9\u8bdd\u5e76\u4e14\u9000\u51faWindows Live Messenger\u5417?",
					confirmExitCommand, cancelExitCommand);
		} else {
			showConfirm("\u63d0\u793a", "\u4f60\u786e\u5b9a\u8981\u9000\u51faWindows Live Messenger\u5417?",
					confirmExitCommand, cancelExitCommand);
		}
	}

	/**
	 * Open Chat With User/Group
	 */
	private void openChatWith() {
		ListEntry contact;
		if ((contact = (ListEntry) selectedItem) == null) {
			return;
		}
		// The status 9 check lets an ongoing chat continue but blocks opening a new one.
		if (Pica.presence == 9 && !contact.chatting) {
			Pica.showInfoAlert("\u5728\u8131\u673a\u72b6\u6001\u4e0b\u4e0d\u80fd\u53d1\u9001\u6d88\u606f", 3000, Pica.tabCanvas);
			return;
		}
		String me = new StringBuffer(String.valueOf(Pica.loginScreen.userName.replace(
				'@', '%'))).append("@").append(LoginForm.passportDomain)
				.toString();
		if (contact.key.equals(me)) {
			Pica.showErrorAlert("您不能给自己发送信息", Pica.tabCanvas);
			return;
		}
		// Only one MessageCanvas exists at a time. A new one replaces any earlier window.
		if (Pica.messageCanvas != null) {
			Pica.messageCanvas = null;
		}
		Pica.messageCanvas = new MessageCanvas(contact);
		Pica.display.setCurrent(Pica.messageCanvas);
	}

	/**
	 * Recounts the visible rows and updates the selected item
	 * without drawing anything.
	 */
	public final void prepareLayout() {
		// Rows are numbered top to bottom: each group takes one row and, when it is expanded,
		// its contacts take the rows after it. This walk must match drawItems row for row, or
		// selectedItem will not be the row that is highlighted.
		int rowsLeft = visibleCount;
		int index = 0;
		if (items.size() == 0) {
			return;
		}
		// Example: expanded chatting group with 2 contacts, collapsed online group. The rows are
		// 0 header, 1 and 2 contacts, 3 header, so rowCount becomes 4.
		for (int i = 0; i < items.size(); i++) {
			Buddy group = (Buddy) items.elementAt(i);
			// A collapsed group that sits above the first visible row only uses up
			// its own header row.
			if (!group.expanded && index < firstIndex) {
				++index;
				continue;
			}
			if (rowsLeft > 0 && index >= firstIndex) {
				if (selectedIndex == index) {
					selectedItem = (Buddy) items.elementAt(i);
				}
				rowsLeft--;
			}
			if (group.expanded) {
				int groupSize = group.items.size();
				for (int j = 0; j < groupSize; j++) {
					// Contacts scrolled above firstIndex, or beyond the visibleCount budget, are
					// still counted in index so that rowCount stays the full total.
					if (index + j + 1 < firstIndex
							|| rowsLeft <= 0) {
						continue;
					}
					if (selectedIndex == index + j + 1) {
						selectedItem = (ListEntry) group.items.items.elementAt(j);
					}
					rowsLeft--;
				}

				index += groupSize;
			}
			index++;
		}
		rowCount = index;
	}

	/**
	 * Same row walk as prepareLayout, but it also paints each row and moves down one lineHeight per
	 * row that is drawn.
	 */
	public final void drawItems(Graphics g) {
		if (items.size() == 0) {
			return;
		}
		int yPos = 0;
		yPos += ScrollableList.headerHeight;
		int rowsLeft = visibleCount;
		int index = 0;
		for (int i = 0; i < items
				.size(); i++) {
			Buddy currentGroup = (Buddy) items
					.elementAt(i);
			if (!currentGroup.expanded && index < firstIndex) {
				++index;
				continue;
			}
			if (rowsLeft > 0 && index >= firstIndex) {
				if (selectedIndex == index) {
					drawSelection(g, yPos, Pica.rowHeight);
					selectedItem = (Buddy) items
							.elementAt(i);
				}
				currentGroup.drawEntry(g, yPos
						+ Pica.rowHeight / 2);
				rowsLeft--;
				yPos += Pica.rowHeight;
			}
			if (currentGroup.expanded) {
				int groupSize = currentGroup.items.size();
				for (int j = 0; j < groupSize; j++) {
					if (index + j + 1 < firstIndex
							|| rowsLeft <= 0) {
						continue;
					}
					if (selectedIndex == index + j + 1) {
						drawSelection(g, yPos,
								Pica.rowHeight);
						selectedItem = (ListEntry) currentGroup.items.items.elementAt(j);
					}
					ListEntry contact = (ListEntry) currentGroup.items.items.elementAt(j);
					contact.drawItem(g, yPos + Pica.rowHeight / 2);
					rowsLeft--;
					yPos += Pica.rowHeight;
				}

				index += groupSize;
			}
			index++;
		}

		rowCount = index;
	}

	/**
	 * Collapses every group and returns to the top. expandAll expands all groups
	 * again.
	 */
	public final void collapseAll() {
		for (int i = 0; i < items.size(); i++) {
			if (getItem(i) instanceof Buddy) {
				((Buddy) getItem(i)).expanded = false;
			}
		}

		selectedIndex = 0;
		firstIndex = 0;
	}

	public final void expandAll() {
		for (int i = 0; i < items.size(); i++) {
			if (getItem(i) instanceof Buddy) {
				((Buddy) getItem(i)).expanded = true;
			}
		}

	}

	public final void activateSelected() {
		if (selectedItem instanceof Buddy) {
			((Buddy) selectedItem).expanded = !((Buddy) selectedItem).expanded;
		} else if (selectedItem instanceof ListEntry) {
			openChatWith();
		}

	}

	public final void selectPrevious() {
		if (items.size() == 0) {
			selectedIndex = -1;
		} else {
			// Moves the selection up one row and scrolls when it leaves the top. From row 0 it
			// wraps to the last row. With rowCount 10 and visibleCount 4 that gives selectedIndex 9
			// and firstIndex 6.
			selectedIndex--;
			if (selectedIndex < firstIndex) {
				firstIndex--;
			}
			if (selectedIndex < 0) {
				selectedIndex = rowCount - 1;
				firstIndex = rowCount - visibleCount;
				if (firstIndex < 0) {
					firstIndex = 0;
				}
			}
		}
	}

	public final void selectNext() {
		if (items.size() == 0) {
			selectedIndex = -1;
		} else {
			// Moves the selection down one row and scrolls when it passes the bottom. Past the
			// last row it wraps to row 0.
			selectedIndex++;
			if (selectedIndex >= firstIndex + visibleCount) {
				firstIndex++;
			}
			if (selectedIndex >= rowCount) {
				selectedIndex = 0;
				firstIndex = 0;
			}
		}
	}

	public final void pageDown() {
		if (rowCount == 0) {
			return;
		}
		// Page jump: the last visible row becomes the first row of the new page. Example:
		// firstIndex 0, visibleCount 5, rowCount 12 gives firstIndex 4 and selectedIndex 4. On the
		// final page the selection goes to the last row instead.
		if (firstIndex + visibleCount < rowCount) {
			firstIndex = firstIndex + visibleCount - 1;
			selectedIndex = firstIndex;
		} else {
			selectedIndex = rowCount - 1;
		}
	}

	/**
	 * update the details within a contact
	 * 
	 * @param contact Contact to update
	 * @param type Presence type, e.g. "available" or "unavailable"
	 * @param show Show value: "busy", "away", "iv" or none
	 * @param name Display name
	 * @param extra Extra text kept with the contact
	 * @param iconIndex Icon Index, negative to derive it from type and show
	 * @param force Force to update
	 */
	public final void updateContact(ListEntry contact, String type,
			String show, String name, String extra,
			byte iconIndex, boolean force) {
		try {
			// The selection kind is taken before anything moves, so the menu commands can be
			// swapped at the end if the selected row changes kind.
			int kind = selectedKind();
			// A negative iconIndex is derived: empty type and empty show give 4,
			// "busy" gives 5, "away" gives 6, "available" with no show gives 4, and "iv"
			// gives 9. Any other show with a type gives 4; without a type it stays
			// negative.
			if (iconIndex < 0) {
				if (type == null || type.length() == 0) {
					if (show == null || show.length() == 0) {
						iconIndex = 4;
					} else if (show.equals("busy")) {
						iconIndex = 5;
					} else if (show.equals("away")) {
						iconIndex = 6;
					}
				} else if (type.equals("available")
						&& (show == null || show.length() == 0)) {
					iconIndex = 4;
				} else if (show != null
						&& show.equals("busy")) {
					iconIndex = 5;
				} else if (show != null
						&& show.equals("away")) {
					iconIndex = 6;
				} else if (show != null && show.equals("iv")) {
					iconIndex = 9;
				} else {
					iconIndex = 4;
				}
				// An unavailable contact that is not chatting is dropped from the list. A chatting
				// one stays with icon 7, so closeChat will remove it later.
				if (type != null && type.equals("unavailable")) {
					if (!contact.chatting) {
						removeContact(contact);
						prepareLayout();
						if (selectedItem instanceof Buddy) {
							switchCommands(Pica.tabCanvas, 2, 0);
						}
					} else {
						contact.set(contact.key, type,
								show, contact.sortKey,
								name, extra, (byte) 7,
								contact.style);
					}
					Pica.tabCanvas.repaint();
					if (Pica.display.getCurrent() instanceof MessageCanvas) {
						Pica.messageCanvas.repaint();
					}
					return;
				}
			}
			boolean wasChatting = contact.chatting;
			// The contact is taken out before set() changes iconIndex and chatting, because
			// groupOf picks the group from those fields and would otherwise look in the new group.
			if (contact.style != 1) {
				removeContact(contact);
			}
			int listedCount = 0;
			for (int i = 0; i < Pica.contactList.chatGroup.items.size(); i++) {
				ListEntry entry = (ListEntry) Pica.contactList.chatGroup.items.getItem(i);
				if (entry.style == 0) {
					listedCount++;
				}
			}

			// Contacts count toward Pica.rosterLimit - 1 when they are in the online group or are
			// style 0 in the chatting group. While below that cap and not forced, the contact
			// becomes style 0 and is listed.
			if (Pica.contactList.onlineGroup.items.size() + listedCount <= Pica.rosterLimit - 1
					&& !force) {
				if (contact.style == 1) {
					removeContact(contact);
				}
				contact.style = 0;
			}
			contact.set(contact.key, type, show,
					contact.sortKey, name, extra,
					iconIndex, contact.style);
			contact.label = MainCanvas.truncateName(contact.detail);
			if (force || contact.style != 1) {
				refreshContact(contact, wasChatting);
			}
			// Points an open chat window at the updated object, so it shows the new status.
			if (Pica.display.getCurrent() instanceof MessageCanvas && Pica.messageCanvas.session.key.equals(contact.key)) {
				Pica.messageCanvas.session = contact;
				Pica.messageCanvas.repaint();
			}
			prepareLayout();
			// After a removal the selection may be past the end. It is clamped to the last row,
			// and the walk is run again so selectedItem matches that row.
			if (selectedIndex > rowCount - 1) {
				selectedIndex = rowCount - 1;
				prepareLayout();
			}
			int newKind;
			if ((newKind = selectedKind()) != kind) {
				switchCommands(Pica.tabCanvas, kind, newKind);
			}
			Pica.tabCanvas.repaint();
		} catch (Exception e) {
		}
	}

	/**
	 * Priority, from lowest to highest: the active argument, then unread (forces chatting), then
	 * marked (clears chatting once and is reset).
	 */
	private void refreshContact(ListEntry c, boolean active) {
		if (active) {
			c.chatting = true;
		} else {
			c.chatting = false;
		}
		if (c.unread) {
			c.chatting = true;
		}
		if (c.marked) {
			c.marked = false;
			c.chatting = false;
		}
		Buddy group = groupOf(c);
		// A kind 0 contact (neither chatting nor online: appearing offline, say) has no
		// group and is not listed.
		if (group == null) {
			return;
		}
		int listedCount = 0;
		for (int i = 0; i < Pica.contactList.chatGroup.items.size(); i++) {
			ListEntry entry = (ListEntry) Pica.contactList.chatGroup.items.getItem(i);
			if (entry.style == 0) {
				listedCount++;
			}
		}

		// Over the cap, or when the style is not 0, only style 1 contacts are added back.
		if (Pica.contactList.onlineGroup.items.size() + listedCount > Pica.rosterLimit - 1
				|| c.style != 0) {
			if (c.style == 1) {
				addToGroup(c, group);
			}
		} else {
			addToGroup(c, group);
		}
	}

	/**
	 * Remove the contact from big group
	 * @param c Contact node
	 */
	public final void removeContact(ListEntry c) {
		Buddy group = groupOf(c);
		if (group == null) {
			return;
		}
		ScrollableList list;
		(list = group.items).removeItem(c);
		list.selectPrevious();
	}

	public static void addToGroup(ListEntry c, Buddy group) {
		SortedContactList sortedList = group.items;
		// The type 1 group keeps arrival order. Other groups keep their entries sorted.
		if (group.type == 1) {
			sortedList.addItem(c);
			return;
		} else {
			sortedList.insertSorted(c);
			return;
		}
	}

	/**
	 * Draws the highlight behind the selected row
	 * @param g Graphics context
	 * @param y_pos Y point
	 * @param lineHeight Line height 
	 */
	private static void drawSelection(Graphics g, int y, int lineHeight) {
		// The fill is inset 4 px at the sides and 3 px at top and bottom, inside a border 2 px in.
		// The colour is reset to black for the text drawn afterwards.
		g.setColor(242, 245, 255);
		g.fillRect(4, y + 3, Pica.screenWidth - 8, lineHeight - 6);
		g.setColor(132, 149, 202);
		g.drawRect(2, y, Pica.screenWidth - 4, lineHeight - 1);
		g.setColor(0, 0, 0);
	}

	/**
	 * Yes and no commands are delivered to Pica.tabCanvas, which passes them back to onCommand.
	 */
	private static void showConfirm(String title, String message,
			Command cmdYes, Command cmdNo) {
		try {
			AlertForm alert = new AlertForm(title, message);
			alert.attachCommand(cmdYes);
			alert.attachCommand(cmdNo);
			alert.attachListener(Pica.tabCanvas);
			Pica.display.setCurrent(alert);
		} catch (Exception e) {
		}
	}
	
	public String helpText = "Windows Live Messenger  \n" +
			"快速入门：\n" +
			"1、发消息：选择键/5\n" +
			"2、快速翻页：1/7\n" +
			"3、折叠/展开全部分组：3/9\n" +
			"4、设置网络连接模式：0\n" +
			"5、开关新信息提示音：#\n" +
            "\n";

	public Object selectedItem;
}
