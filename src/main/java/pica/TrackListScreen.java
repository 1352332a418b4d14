/*
 * Shows a two-level list: top-level ContactGroup folders, each holding ServiceEntry rows in its
 * own items list, flattened into one row numbering where a folder takes one row and an expanded
 * folder's entries follow it. prepareLayout and paint walk that numbering from topIndex to set
 * itemCount and the selected object, and paint also draws rows and a scrollbar. The soft commands
 * on Pica.tabCanvas follow commandSet(), which depends on the selected object, so code that
 * changes the selection records the old set first and swaps commands afterwards. Taps, drags and
 * command callbacks drive selection, scrolling, folder toggling, the title marquee and logout or
 * exit.
 */
package pica;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * List of entries grouped into folders that can be expanded and collapsed
 */
public final class TrackListScreen extends ListView {
	/**
	 * Commands are matched by object identity in onCommand, so each confirm/decline pair is a
	 * separate instance even where labels repeat.
	 */
	private Command toggleCommand;
	private Command selectCommand;
	private Command exitCommand;
	private Command logoutCommand;
	private Command helpCommand;
	private Command logoutConfirmCommand;
	private Command logoutDeclineCommand;
	private Command exitConfirmCommand;
	private Command exitDeclineCommand;
	/**
	 * The row under selectedIndex, set as a side effect of prepareLayout and paint; either a
	 * ContactGroup or a ServiceEntry.
	 */
	public Object selected;
	
	/**
	 * Values returned by commandSet(); commandSet() returns 0 when selected is neither a folder
	 * nor an entry, for example null.
	 */
	private int expandedState = 1;
	private int collapsedState = 2;
	private int itemState = 3;
	
	/**
	 * Command set captured before a tap or drag, compared afterwards by onPointerPressed and
	 * refresh to decide whether to swap commands.
	 */
	public int lastCommandSet;
	
	public TrackListScreen() {
		super(Pica.screenHeight);
		
		selectCommand = new Command(Pica.messages[161], Command.SCREEN, 0);
		toggleCommand = new Command(Pica.messages[162], Command.SCREEN, 0);
		exitCommand = new Command(Pica.messages[31], Command.BACK, 0);
		logoutCommand = new Command(Pica.messages[60], Command.SCREEN, 2);
		helpCommand = new Command(Pica.messages[136], Command.SCREEN, 1);
		logoutConfirmCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
		logoutDeclineCommand = new Command(Pica.messages[1], Command.BACK, 0);
		exitConfirmCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
		exitDeclineCommand = new Command(Pica.messages[1], Command.BACK, 0);
	}
		
	/**
	 * Scans every folder's entries in order and returns the first entry whose equals(id) holds, or
	 * null if none matches or there are no folders.
	 */
	public final ServiceEntry findTrack(String id) {
		ContactGroup folder = null;
		ServiceEntry track = null;
		ListView tracks = null;
		
		for (int i = 0; i < size(); ++i) {
			folder = (ContactGroup) getItem(i);
			
			tracks = folder.items;
			
			for (int j = 0; j < tracks.size(); ++j) {
				track = (ServiceEntry) tracks.getItem(j);
				
				if (track.equals(id)) {
					return track;
				}
			}
		}
		
		return null;
	}
	
	/*
	 * Adds an item to a folder in the visible list
	 */
	public final void addTrack(String id, String title, String folder, int iconIndex, String[][] actions, String mode, String params) {
		ServiceEntry oldTrack = null;
		ContactGroup oldFolder = null;
		try {
			// Lookups go through Pica.serviceList, not necessarily this instance.
			oldTrack = Pica.serviceList.findTrack(id);
			oldFolder = Pica.serviceList.findFolderContaining(id);
			
			// Folders built here always carry type 5, the same type addTrackToFolder searches for.
			ContactGroup newFolder = new ContactGroup(folder, (byte) 5);
			ServiceEntry newTrack = new ServiceEntry(id, title, iconIndex, actions, newFolder, mode, params);
			//track is already in list
			if (oldTrack != null) {
				//Update title and index
				oldTrack.title = title;
				// The icon index is carried over from the existing entry, so a re-added entry
				// keeps its old icon.
				newTrack.iconIndex = oldTrack.iconIndex;
				
				// Same folder means the only change is the title, already written in place, so
				// nothing is re-added; a different folder moves the entry by removing the old one
				// here and adding the new one below.
				if (!oldFolder.equals(newFolder)) {
					oldFolder.items.removeItem(oldTrack);
				}
				
				else {
					return;
				}
			}
			
			// The label is the title cut to fit the row, while title keeps the full text for the
			// marquee width check.
			newTrack.label = TabCanvas.truncateText(title, TabCanvas.ALIGN_END);
			// addFolder may keep an existing folder with the same key and type, so
			// addTrackToFolder looks it up again by key instead of using newFolder directly.
			addFolder(newFolder);
			addTrackToFolder(newTrack, newFolder.key);
		}
		
		catch (Exception e) {}
	}
		
	/*****************************************************************
	 * Adds the folder unless it, or a folder with the same key and
	 * type, is already in the list.
	 *****************************************************************/
	private void addFolder(ContactGroup component) throws Exception {
		// Two checks: the same object by contains, then any folder with matching key and type
		// through findFolder; either one stops a duplicate.
		if (getItems().contains(component)) {
			return;
		}
		
		ContactGroup folder = findFolder(component.key, component.type);
		
		if (folder != null) {
			return;
		}
		
		else {
			addItem(component);
		}
		
		return;
	}
	
	/**
	 * Linear search of top-level items by key and type; key must be non-null because key.equals is
	 * called on it.
	 */
	private ContactGroup findFolder(String key, byte type) {
		ContactGroup folder = null;
		
		for (int i = 0; i < getItems().size(); ++i) {
			folder = (ContactGroup) getItems().elementAt(i);
			
			if (key.equals(folder.key) && type == folder.type) {
				return folder;
			}
		}
		
		return null;
	}
	
	/**
	 * Same walk as findTrack but returns the folder holding the match, or null.
	 */
	public final ContactGroup findFolderContaining(String id) {
		ContactGroup folder = null;
		ServiceEntry track = null;
		ListView tracks = null;
		
		for (int i = 0; i < size(); ++i) {
			folder = (ContactGroup) getItem(i);
			
			tracks = folder.items;
			
			for (int j = 0; j < tracks.size(); ++j) {
				track = (ServiceEntry) tracks.getItem(j);
				
				if (track.equals(id)) {
					return folder;
				}
			}
		}
		
		return null;
	}
	
	private void addTrackToFolder(ServiceEntry component, String key) {
		// If no type-5 folder has this key, the entry is not added anywhere.
		ContactGroup folder = findFolder(key, (byte) 5);
		
		if (folder != null) {
			folder.items.addItem(component);
		}
		
		return;
	}
	
	/**
	 * A folder is toggled in place and its commands replaced; an entry opens a ServiceListScreen,
	 * which becomes the current display.
	 */
	public final void activateSelected() {
		// If the selected item is a ContactGroup 
		// expand or collapse it	
		int oldSet = 0;
		ServiceListScreen screen = null;
		
		if (selected instanceof ContactGroup) {
			// commandSet depends on expanded, so the old state has to be read before the flag
			// flips; otherwise the old commands would not be removed.
			oldSet = commandSet();
			
			((ContactGroup) selected).expanded = !((ContactGroup) selected).expanded;
			
			/*replace the commands of the old state
			with those of the new state*/
			removeCommands(Pica.tabCanvas, oldSet);
			
			addCommands(Pica.tabCanvas, commandSet());
		}
		
		// If the selected item is an entry 
		// view its details
		else if (selected instanceof ServiceEntry) {
			ServiceEntry track = (ServiceEntry)selected;
			// The entry's name is passed as the second argument, separate from its title.
			screen = new ServiceListScreen(track, track.name);
			Pica.display.setCurrent(screen);
		}
	}
	
	/**
	 * Draws from topIndex downward, at most visibleRows rows, and also assigns selected for the
	 * highlighted row.
	 */
	public final void paint(Graphics g) {
		int y = ListView.headerHeight;
		int skipped = 0;
		int maxRows = ListView.visibleRows;
				
		// Scrollbar is shown when rows overflow the page or the list is already scrolled.
		boolean hasScrollbar = ( itemCount > maxRows || topIndex > 0 );

		if (getItems().size() == 0) {
			return;
		}

		// The flat row index counts each folder as one row, followed by its items when it is
		// expanded. selectedIndex, topIndex and itemCount all use this numbering, and prepareLayout walks
		// the list the same way, so the two loops must stay in step.
		for (int i = 0; i < getItems().size(); ++i) {
			ContactGroup component = (ContactGroup)getItems().elementAt(i);

			// skip collapsed folders above the
			// scroll position
			if (!component.expanded && skipped < topIndex) {
				++skipped;
				continue;
			}
			
			// An expanded folder above topIndex still passes through here; its header is drawn
			// only once its row index reaches topIndex, though its entries may be drawn.
			if (maxRows > 0 && skipped >= topIndex) {
				// highlight the item if it is selected
				if (selectedIndex == skipped) {
					ListView.paintFrame(g, y, Pica.rowHeight, hasScrollbar);
					selected = (ContactGroup) getItems().elementAt(i);
				}
					
				component.paint(g, y + (Pica.rowHeight / 2));

				--maxRows;
				y += Pica.rowHeight;
			}

			if (component.expanded) {
				int size = component.items.size();
				for (int j = 0; j < size; ++j) {
					// Entry j has flat index skipped + j + 1 because the folder header occupies
					// index skipped; with topIndex 2 and an expanded first folder of three
					// entries, rows 2 and 3 are drawn and row 1 is not.
					if (skipped + j + 1 >= topIndex && maxRows > 0) {
						if (selectedIndex == skipped + j + 1) {
							ListView.paintFrame(g, y, Pica.rowHeight, hasScrollbar);
							selected = (ServiceEntry) component.items.getItems().elementAt(j);
						}
					
						((ServiceEntry)component.items.getItems().elementAt(j)).paint(g, y + (Pica.rowHeight / 2));
						--maxRows;
						y += Pica.rowHeight;
					}
				}
				
				// Advancing by the folder size plus the ++skipped below moves past the header and
				// all its entries.
				skipped += size;
			}
			++skipped;
		}
		
		int visible = ListView.visibleRows;
		
		if (hasScrollbar) {
			// Thumb offset in proportion to the scroll position over a track of screenHeight minus
			// 46 pixels. For example, with topIndex 5, rowHeight 20, itemCount 20 and
			// screenHeight 320: 5*20*274/(20*20) = 68.
			thumbOffset = topIndex * Pica.rowHeight * (Pica.screenHeight - 24 - 22) / (itemCount * Pica.rowHeight);
			// With headerHeight 30, screenHeight 320, itemCount 20 and rowHeight 20:
			// (4-30+320)*274/400 = 201.
			thumbHeight = (4 - ListView.headerHeight + Pica.screenHeight) * (Pica.screenHeight - 24 - 22) / (itemCount * Pica.rowHeight);
			// Shrinks the thumb when its bottom would reach the bottom arrow area; for example
			// with offset 80 and height 201, 35+201+80 = 316 ≥ 309, so the height becomes
			// 320-11-80-24-11 = 194.
			if (35 + thumbHeight + thumbOffset >= Pica.screenHeight - 11) {
				thumbHeight = Pica.screenHeight - 11 - thumbOffset - 24 - 11;	
			}
			
			// At the top of the list the sixth argument is ListView.footerY; otherwise it is
			// derived from the rows left below topIndex.
			if (itemCount > visible && topIndex == 0) {
				ListView.paintScrollbar(g, Pica.screenWidth - 11, 35, 10, Pica.screenHeight - 24 - 22, (itemCount + visible - 2) * Pica.rowHeight, ListView.footerY, thumbOffset, thumbHeight);
			}
			
			else {
				ListView.paintScrollbar(g, Pica.screenWidth - 11, 35, 10, Pica.screenHeight - 24 - 22, (itemCount + visible - 2) * Pica.rowHeight, ( itemCount + visible - 2 - topIndex) * Pica.rowHeight, thumbOffset, thumbHeight);
			}
		
			g.setColor(0);
			ListView.paintArrows(g, Pica.screenWidth - 11, 24, Pica.screenHeight - 11);
		}
		
		else {
			thumbOffset = 0;
			thumbHeight = 0;
		}
	}
	
	/**
	 * Mirrors paint's row walk without drawing, so selected can be refreshed and itemCount
	 * recomputed without a Graphics context.
	 */
	public final void prepareLayout() {
		int skipped = 0;
		int maxRows = ListView.visibleRows;

		if (getItems().size() == 0) {
			return;
		}

		for (int i = 0; i < getItems().size(); ++i) {
			ContactGroup component = (ContactGroup)getItems().elementAt(i);

			// skip collapsed folders above the
			// scroll position
			if (!component.expanded && skipped < topIndex) {
				++skipped;
				continue;
			}
			
			// maxRows still counts down so that selection is limited to the visible page, as in
			// paint.
			if (maxRows > 0 && skipped >= topIndex) {
				if (selectedIndex == skipped) {
					selected = (ContactGroup) getItems().elementAt(i);
				}
					

				--maxRows;
			}

			if (component.expanded) {
				int size = component.items.size();
				for (int j = 0; j < size; ++j) {
					if (skipped + j + 1 >= topIndex && maxRows > 0) {
						if (selectedIndex == skipped + j + 1) {
							selected = (ServiceEntry) component.items.getItems().elementAt(j);
						}
					
						--maxRows;
					}
				}
				
				skipped += size;
			}
			++skipped;
		}
		
		// After the loop skipped equals every folder header plus the entries of expanded folders,
		// which is the total row count used for scrolling and tap clamping.
		itemCount = skipped;
	}
	
	/**
	 * Removes the full set for the given state; a set of 3 or 0 removes only the three shared
	 * commands.
	 */
	public final void removeCommands(TabCanvas tab, int commandSet) {
		if (commandSet == expandedState) {
			tab.removeCommand(toggleCommand);
		}
		
		else if (commandSet == collapsedState) {
			tab.removeCommand(selectCommand);
		}
		
		tab.removeCommand(logoutCommand);
		tab.removeCommand(helpCommand);
		tab.removeCommand(exitCommand);
			return;
	}
	
	/**
	 * An expanded folder gets toggleCommand, a collapsed one selectCommand, and an entry neither;
	 * the three shared commands are always added.
	 */
	public final void addCommands(TabCanvas tab, int commandSet) {
		if (commandSet == expandedState) {
			tab.addCommand(toggleCommand);
		}
		
		else if (commandSet == collapsedState) {
			tab.addCommand(selectCommand);
		}
		
		tab.addCommand(logoutCommand);
		tab.addCommand(helpCommand);
		tab.addCommand(exitCommand);
		// The canvas is registered as its own listener, so commands reach this list only through
		// the canvas.
		tab.setCommandListener(tab);
			return;
	}
	
	/**
	 * Only the state-specific command changes; the shared logout, help and exit commands stay in
	 * place.
	 */
	public final void switchCommands(TabCanvas tab, int oldSet, int newSet) {
		if (oldSet == expandedState) {
			tab.removeCommand(toggleCommand);
		}
		
		else if (oldSet == collapsedState) {
			tab.removeCommand(selectCommand);
		}
		
		if (newSet == expandedState) {
			tab.addCommand(toggleCommand);
		}
		
		else if (newSet == collapsedState) {
			tab.addCommand(selectCommand);
		}
		
		return;
	}
	
	/**
	 * Result depends on both the type of selected and a folder's expanded flag, so it must be read
	 * before that flag flips.
	 */
	public final int commandSet() {
		int set = 0;
		
		if (selected instanceof ContactGroup)	{
			if ((((ContactGroup) selected).expanded)) {
				set = expandedState;
			}
			
			else {
				set = collapsedState;
			}
		}
		
		else if (selected instanceof ServiceEntry) {
			set = itemState;
		}
		
		return set;
	}
	
	/**
	 * Toggle and select both just call activateSelected, which toggles a folder or opens an entry.
	 */
	public final void onCommand(Command cmd) {
			if (cmd == toggleCommand) {
				activateSelected();
			}
			
			else if (cmd == selectCommand) {
				activateSelected();
			}
			
			else if (cmd == helpCommand) {
				Pica.contactList.showHelp();
			}
			
			else if (cmd == logoutCommand) {
				// The progress screen gets state 6 for logout or 8 for exit, plus the displayable
				// to come back to.
				Pica.progressScreen.setState(6, Pica.display.getCurrent());
				if (Pica.contactList.chatGroup.items.size() > 0) {
					ListView.showForm(Pica.messages[35], Pica.messages[141], logoutConfirmCommand, logoutDeclineCommand);
				}
				
				else {
					ContactListScreen.logout(false);
				}
			}
			
			else if (cmd == exitCommand) {
				Pica.progressScreen.setState(8, Pica.display.getCurrent());
				
				// Exit always asks for confirmation, with different text depending on whether
				// chatGroup has items; logout asks only when it has items.
				if (Pica.contactList.chatGroup.items.size() > 0) {
					ListView.showForm(Pica.messages[35], Pica.messages[149], exitConfirmCommand, exitDeclineCommand);
				}
				
				else {
					ListView.showForm(Pica.messages[35], Pica.messages[150], exitConfirmCommand, exitDeclineCommand);
				}
			}
			
			else if (cmd == logoutConfirmCommand) {
				ContactListScreen.logout(false);
			}
			
			else if (cmd == logoutDeclineCommand) {
				Pica.display.setCurrent(Pica.tabCanvas);
			}
			
			else if (cmd == exitConfirmCommand) {
				ContactListScreen.logout(true);
			}
			
			else if (cmd == exitDeclineCommand) {
				Pica.display.setCurrent(Pica.tabCanvas);
			}
	}
	
	/**
	 * Each entry visited first clears Pica.scrollingEntry and cancels the shared timer, so once
	 * the loop reaches the selected entry it alone may start scrolling, after which the method
	 * returns.
	 */
	public final void restartMarquee() {
		IconDrawer component = null;
		ContactGroup trackFolder = null;
		ServiceEntry track = null;
		int skipped = 0;
		
		for (int i = 0; i < getItems().size(); ++i) {
			component = (IconDrawer)getItems().elementAt(i);
			++skipped;
			
			if (component instanceof ServiceEntry) {
				track = (ServiceEntry) component;
				
				Pica.scrollingEntry = null;
					
				if (Pica.scrollTimer != null) {
					Pica.scrollTimer.cancel();
					Pica.scrollTimer = null;
				}
					
				// Only the selected entry starts a marquee, and only if its full title plus the
				// text offset would run into the right margin and ellipsis space.
				if (selected == track) {
				
				if (Pica.font.stringWidth(track.title) + IconDrawer.thirdSlotX >= Pica.screenWidth - 12 - TabCanvas.ellipsisWidth) {
					/*Scroll the track name if its too long to display
					entirely*/
					Pica.scrollingEntry = track;
					Pica.scrollingEntry.textX = IconDrawer.thirdSlotX;
					Pica.scrollTimer = new Timer();
					// The first scroll step comes after 1000 ms, then every 200 ms, on a new Timer
					// each time.
					Pica.scrollTimer.schedule(new ScrollTask(), 1000, 200);
					return;
				}
							
				else {
					Pica.scrollingEntry = null;
				}
			}
			}
			
			else if (component instanceof ContactGroup) {
				trackFolder = (ContactGroup) component;
				
				for (int j = 0; j < trackFolder.items.size(); ++j) {
					track = (ServiceEntry) trackFolder.items.getItem(j);
				
					Pica.scrollingEntry = null;
					
					if (Pica.scrollTimer != null) {
						Pica.scrollTimer.cancel();
						Pica.scrollTimer = null;
					}
					
					if (selected == track) {
					if (Pica.font.stringWidth(track.title) + IconDrawer.thirdSlotX >= Pica.screenWidth - 12 - TabCanvas.ellipsisWidth) {
						/*Scroll the track name if its too long to display
						entirely*/
						Pica.scrollingEntry = track;
						Pica.scrollingEntry.textX = IconDrawer.thirdSlotX;
						Pica.scrollTimer = new Timer();
						Pica.scrollTimer.schedule(new ScrollTask(), 1000, 200);
						return;
					}
					
					else {
						Pica.scrollingEntry = null;
					}	
				}
				}	
			}
			
			// skipped counts top-level items only, so entries inside expanded folders do not bring
			// this limit closer.
			if (skipped > ListView.visibleRows) {
				return;
			}
		}
	}
    
    /**
     * Taps in the rightmost 11 pixels go to the scrollbar; others select a row.
     */
    protected final void onPointerPressed(int x, int y) {
    	lastCommandSet = commandSet();
		int index = 0;
		
		if (x >= Pica.screenWidth - 11) {
			if ((itemCount > ListView.visibleRows || topIndex > 0)) {
				// dragY seeds later scrollTo calls; without a scrollbar the tap is ignored and no
				// relayout runs.
				dragY = y;
			}
			
			else {
				return;
			}
			
			/*Scroll the list when the user taps the scrollbar*/
			if (y > 35 + thumbHeight + thumbOffset && y < Pica.screenHeight - 11) {
				// Zones from the top: 24–35 up arrow, 35 to the thumb top pages up, below the
				// thumb pages down, and the last 11 pixels the down arrow.
				pageDown();
			}
			
			else if (y > 35 && y < 35 + thumbOffset) {
				pageUp();
			}
			
			else if (y >= 24 && y <= 35) {
				scrollUpOnTap();
			}
			
			else if (y >= Pica.screenHeight - 11 && y <= Pica.screenHeight) {
				scrollDownOnTap();
			}
			
			else {
				// A tap on the thumb itself only records dragY, so relayout and command swapping
				// are skipped.
				return;
			}	
					
		}
		
		else {
			// Converts a tap to a row offset within the visible page. For example, with headerHeight
			// 30 and rowHeight 20, a tap at y 75 gives row 2.
			index = (y - ListView.headerHeight) / Pica.rowHeight;
				
			if (index < 0) {
				index = 0;
			}
			
			/*If the tapped item is already selected*/		
			if (selectedIndex == topIndex + index) {
				// Tapping the row that is already selected activates it; selectedIndex is then set
				// again to the same row below.
				activateSelected();
			}
			/*Else select the clicked item, marquee the new selection, and stop the old marquee*/
				
			if (itemCount != 0) {
				// Clamps to the last row; for example itemCount 5, topIndex 0 and a tap on row 7
				// gives selectedIndex 4.
				if (index >= itemCount) {
					selectedIndex = itemCount - 1;
				}
				
				else {
					selectedIndex = topIndex + index;
					
					if (selectedIndex >= itemCount) {
						selectedIndex = itemCount - 1;
					}
				}
			}
			
			else {
				// With itemCount still 0, before any prepareLayout, the number of top-level items
				// bounds the index instead.
				if (index >= size()) {
					selectedIndex = size() - 1;
				}
			
				else {
					selectedIndex = topIndex + index;
				
					if (selectedIndex >= size()) {
						selectedIndex = size() - 1;
					}
				}
			}
					
		}
		
		// prepareLayout must run first, because restartMarquee compares entries against the
		// selected object it sets.
		prepareLayout();
		restartMarquee();
		
		/*If the command set has changed, swap the commands*/
		if (lastCommandSet != commandSet()) {
			switchCommands(Pica.tabCanvas, lastCommandSet, commandSet());
		}
		
    }
    
    /**
     * Used after outside changes; relies on lastCommandSet from the last tap or drag, not on a
     * value read here.
     */
    public final void refresh() {
		prepareLayout();
		
		/*If the command set has changed, swap the commands*/
		if (lastCommandSet != commandSet()) {
			switchCommands(Pica.tabCanvas, lastCommandSet, commandSet());
		}
	}
   
    /**
     * Each call moves dragY 2 pixels toward y and scrolls one row; for example with dragY 100 and
     * y 105, dragY becomes 102 and topIndex goes down one. selectedIndex is not changed here.
     */
    public final void scrollTo(int y) {
    	if (itemCount > ListView.visibleRows || topIndex > 0) {
			lastCommandSet = commandSet();
    	
			// dragY follows the drag position in steps of 2 pixels, scrolling one row per call
			// until it reaches y.
			if (dragY < y) {
				dragY += 2;
				scrollDown();
	
				if (dragY >= y) {
					return;
				}
			}
    	
			else if (dragY > y) {
				dragY -= 2;
				scrollUp();
	
				if (dragY <= y) {
					return;
				}
			}
		}
    }
	
	private void scrollDown() {
		if (getItems().size() == 0) {
			selectedIndex = -1;
			return;
		}
	
		++topIndex;
	
		// If the whole list fits on one page the increment is undone, so topIndex stays 0.
		if (ListView.visibleRows >= itemCount) {
			--topIndex;
			return;
		}		
		
		// Keeps the last page full; with visibleRows 8 and itemCount 10, topIndex 3 is pulled back
		// to 2.
		if (topIndex + ListView.visibleRows >= itemCount) {
			topIndex = itemCount - ListView.visibleRows;
		}
		
		return;
	}
	
	private void scrollUp() {
		if (getItems().size() == 0) {
			selectedIndex = -1;
			return;
		}
		
		--topIndex;
		
		if (topIndex < 0) {
			topIndex = 0;
		}
		
		return;
	}
	
	/**
	 * Resets selection and scroll to the top because collapsing removes entry rows and older
	 * indexes could point past the end.
	 */
	public final void collapseAll() {
		for (int i = 0; i < getItems().size(); ++i) {
			if (getItem(i) instanceof ContactGroup) {
				((ContactGroup) getItem(i)).expanded = false;
			}
		}
		
		// itemCount still holds the old total until prepareLayout runs again.
		selectedIndex = 0;
		topIndex = 0;
		
		return;
	}
	
	/**
	 * selectedIndex and topIndex are left as they were, while each folder's entries now take rows
	 * after it.
	 */
	public final void expandAll() {
		for (int i = 0; i < getItems().size(); ++i) {
			if (getItem(i) instanceof ContactGroup) {
				((ContactGroup) getItem(i)).expanded = true;
			}
		}
		
		return;
	}
	
	/**
	 * Same steps as scrollDown, called from the down-arrow zone of the scrollbar.
	 */
	private void scrollDownOnTap() {
		if (getItems().size() == 0) {
			selectedIndex = -1;
			return;
		}
	
		++topIndex;
	
		if (ListView.visibleRows >= itemCount) {
			--topIndex;
			return;
		}		
		
		if (topIndex + ListView.visibleRows >= itemCount) {
			topIndex = itemCount - ListView.visibleRows;
		}
		
		return;
	}
	
	private void scrollUpOnTap() {
		if (getItems().size() == 0) {
			selectedIndex = -1;
			return;
		}
		
		--topIndex;
		
		if (topIndex < 0) {
			topIndex = 0;
		}
		
		return;
	}
}
