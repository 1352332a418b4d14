package pica;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Service directory shown as groups that expand into entries. Rows form one flat sequence: each
 * group is one row, followed by one row per entry when it is expanded. selected and firstVisible count in
 * that sequence.
 */
public final class RosterScreen extends ScrollList {

	public Object focused;

	private Command logoutCommand;
	private Command helpCommand;
	private Command exitCommand;
	private Command logoutConfirmCommand;
	private Command logoutDeclineCommand;
	private Command exitConfirmCommand;
	private Command exitDeclineCommand;

	private int expandedState;

	private int collapsedState;

	private int entryState;

/**
 * The three states are the values commandSet returns for an expanded group, a collapsed group
 * and an entry.
 */
public RosterScreen(){
	super(Pica.screenHeight);
	expandedState = 1;
	collapsedState = 2;
	entryState = 3;
	exitCommand = new Command(Pica.messages[31], Command.BACK, 0);
	logoutCommand = new Command(Pica.messages[60], Command.SCREEN, 1);
	helpCommand = new Command(Pica.messages[136], Command.SCREEN, 2);
	logoutConfirmCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
	logoutDeclineCommand = new Command(Pica.messages[1], Command.BACK, 0);
	exitConfirmCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
	exitDeclineCommand = new Command(Pica.messages[1], Command.BACK, 0);
}

/**
 * Every top-level item is cast to GroupItem. Matching relies on ServiceItem.equals accepting the
 * String key. Returns null when no group holds the key.
 */
public final ServiceItem findEntry(String key){

	ServiceItem entry = null;
	GroupItem group = null;
	for (int groupIndex=0; groupIndex < this.size(); groupIndex++){

		group = (GroupItem) getItem(groupIndex);

		ListView list = group.items;

		for (int i=0; i < list.size(); i++){

			entry = (ServiceItem)list.getItem(i);

			if (entry.equals(key)) return entry;
		}
	}
	return null;

}

/**
 * Re-adding a known key updates its name and keeps its saved state. If the group is unchanged, the
 * existing entry stays and nothing else happens. Otherwise the entry moves to the named group,
 * which is created if missing. Any exception stops the update silently, leaving whatever was done
 * so far.
 */
public final void addEntry(String key, String name, String groupName, int slot, String[][] actions, String target, String extra) {
	try {

	ServiceItem existing = findEntry(key);
	GroupItem oldGroup = findGroupOf(key);
	GroupItem newGroup = new GroupItem(groupName, (byte) 5);
	ServiceItem entry = new ServiceItem(key, name, slot, actions, newGroup, target, extra);
	if (existing != null){
		existing.title = name;
		entry.slot = existing.slot;
		if (oldGroup.equals(newGroup)) {
			return;
		}
		oldGroup.items.removeItem(existing);
	}
	entry.displayName = TabCanvas.truncateText(name, 1);
	// If a group with the same name and kind already exists, it is kept and newGroup is dropped.
	// That is why addToGroup looks the group up again by name.
	addGroup(newGroup);
	addToGroup(entry, newGroup.groupName);
	} catch (Exception e) {}
}

/**
 * Skips the group when an equal object, or one with the same name and kind, is already listed, so
 * names stay unique per kind.
 */
private void addGroup(GroupItem group) throws Exception {

	Vector v = this.getItems();
	if (v.contains(group)) return;
	GroupItem existing = this.findGroup(group.groupName, group.kind);
	if (existing != null) return;
	this.addItem(group);

}

private GroupItem findGroup(String name, byte kind)
{
	for(int i = 0; i < this.getItems().size(); i++)
	{
		GroupItem group = (GroupItem)this.getItems().elementAt(i);
		if(name.equals(group.groupName) && kind == group.kind)
			return group;
	}
	return null;
}

public final GroupItem findGroupOf(String key){
	ServiceItem entry = null;
	GroupItem group = null;
	for (int groupIndex=0; groupIndex < this.size(); groupIndex++){

		group = (GroupItem) getItem(groupIndex);

		ListView list = group.items;

		for (int i=0; i < list.size(); i++){

			entry = (ServiceItem)list.getItem(i);

			if (entry.equals(key)) return group;
		}
	}
	return null;
}



/**
 * Only kind 5 groups are searched, and the entry is silently dropped when none matches.
 */
private void addToGroup(ServiceItem entry, String groupName)
{
	GroupItem group = findGroup(groupName, (byte) 5);

	if(group != null){

		group.items.addItem(entry);

	}

}

	final
	public void activateSelected(){
	if (focused instanceof GroupItem){

		// Read before toggling, so it reflects the old state. The add and remove methods ignore
		// the mode and swap the same three commands.
		int mode = this.commandSet();
		((GroupItem) focused).expanded = !((GroupItem) focused).expanded;
		removeCommands(Pica.tabCanvas, mode);
		addCommands(Pica.tabCanvas, this.commandSet());

	}
	else if (focused instanceof ServiceItem){
		ServiceItem item = (ServiceItem) focused;
		Pica.display.setCurrent(new ServiceListScreen((ServiceEntry) (Object) item, item.key));
	}
	}

	/**
	 * Besides drawing, this sets focused to the row at selected. prepareLayout repeats the same walk
	 * without drawing and must stay in step with it.
	 */
	public final void paint(Graphics g){

		boolean hasMoreThanOnePage = false;
		int posY = ScrollList.headerHeight;
		int count = ScrollList.rowsPerPage;
		if (itemCount > count || firstVisible > 0) 
				hasMoreThanOnePage = true;

		//draw Groups and Entries
		int offset = 0; //how many items already passed

		if(getItems().size() == 0) return;

		for(int i = 0; i < getItems().size(); i++)
		{

			GroupItem group = (GroupItem)getItems().elementAt(i);

			// A collapsed group before the window takes one row and is skipped whole. An expanded
			// one falls through so its visible entries are drawn.
			if(!group.expanded)
				if(offset < firstVisible)
				{
					offset++;
					continue;
				}

			if(count > 0 && offset >= firstVisible)
			{
				if(selected == offset)
				{
					ScrollList.drawPanel(g, posY, Pica.rowHeight, hasMoreThanOnePage);
					focused = (GroupItem)getItems().elementAt(i);
				}
				
				group.drawEntry(g, posY + Pica.rowHeight/2);
				count--;
				posY += Pica.rowHeight;
			}

			if(group.expanded)
			{
				int n = group.items.size();

				for(int j = 0; j < n; j++)
				{

					// Entry j of this group sits at flat row offset + j + 1, right after its
					// group row.
					if(offset + j + 1 >= firstVisible && count > 0)
					{
						if(selected == offset + j + 1)
						{
							ScrollList.drawPanel(g, posY, Pica.rowHeight, hasMoreThanOnePage);
							focused = (ServiceItem)group.items.getItems().elementAt(j);
						}

						ServiceItem entry = (ServiceItem)group.items.getItems().elementAt(j);
						entry.drawEntry(g, posY+Pica.rowHeight/2);
						count--;
						posY += Pica.rowHeight;
					}
				}
				offset += n;
			}
			offset++;
		}

		//draw ScrollBar
		count = ScrollList.rowsPerPage;
		if(hasMoreThanOnePage)
		{
			// Thumb position and length scale the page to the track, which runs from y 39 for
			// screenHeight - 50 px. The clamp keeps the thumb end above screenHeight - 11.
			thumbOffset = (firstVisible * Pica.rowHeight * (Pica.screenHeight - 28 - 22))/(itemCount * Pica.rowHeight);
			thumbHeight = ((Pica.screenHeight + 4 - ScrollList.headerHeight) * (Pica.screenHeight - 28 - 22))/(itemCount * Pica.rowHeight);
			if (39+thumbHeight+thumbOffset >= Pica.screenHeight-11) thumbHeight = (Pica.screenHeight - 11 - thumbOffset) - 28 - 11;
			if (itemCount > count && firstVisible == 0) ScrollList.drawScrollbar(g, Pica.screenWidth-11, 39, 10, Pica.screenHeight - 28 - 22, (itemCount+count-2)*Pica.rowHeight, ScrollList.bottomY, thumbOffset, thumbHeight);
			else ScrollList.drawScrollbar(g, Pica.screenWidth-11, 39, 10, Pica.screenHeight - 28 - 22, (itemCount+count-2)*Pica.rowHeight, (itemCount+count-2-firstVisible)*Pica.rowHeight, thumbOffset, thumbHeight);
			g.setColor(0x000000);
			ScrollList.drawArrows(g, Pica.screenWidth - 11, 28, Pica.screenHeight - 11);
		}
		else
		{
			thumbOffset = 0;
			thumbHeight = 0;
		}

	}

	public final void prepareLayout(){

		//update focused and itemCount without drawing
		int count = ScrollList.rowsPerPage;
		int offset = 0; //how many items already passed
	
		if(getItems().size() == 0) return;
		for(int i = 0; i < getItems().size(); i++)
		{

			GroupItem group = (GroupItem)getItems().elementAt(i);

			if(!group.expanded)
				if(offset < firstVisible)
				{
					offset++;
					continue;
				}

			if(count > 0 && offset >= firstVisible)
			{
				if(selected == offset)
				{
					focused = (GroupItem)getItems().elementAt(i);
				}
				count--;
			}

			if(group.expanded)
			{
				int n = group.items.size();

				for(int j = 0; j < n; j++)
				{
					if(offset + j + 1 >= firstVisible && count > 0)
					{
						if(selected == offset + j + 1)
						{
							focused = (ServiceItem)group.items.getItems().elementAt(j);
						}

						count--;
					}
				}
				offset += n;
			}
			offset++;
		}
		// Total flat row count. paint reads itemCount but does not set it.
		itemCount = offset;


	}

	final public void addCommands(TabCanvas screen, int mode) {
		screen.addCommand(logoutCommand);
		screen.addCommand(helpCommand);
		screen.addCommand(exitCommand);
		screen.setCommandListener(screen);
	}

	final public void removeCommands(TabCanvas screen, int mode) {
		screen.removeCommand(logoutCommand);
		screen.removeCommand(helpCommand);
		screen.removeCommand(exitCommand);
	}

	final public void switchCommands(TabCanvas screen, int oldSet, int newSet) {
	}

	/**
	 * Returns a state code, not a count: 1 for an expanded group, 2 for a collapsed group, 3 for an
	 * entry, 0 when nothing is focused.
	 */
	final public int commandSet() {
		int mode = 0;
		if (focused instanceof GroupItem) mode = ((GroupItem) focused).expanded ? expandedState : collapsedState; 
		else  if (focused instanceof ServiceItem) mode = entryState;
		return mode;
	}

	final public void onCommand(Command c){

	if(c == helpCommand){

	Pica.contactList.showHelp();

	} else if (c == logoutCommand){

		// Log out asks for confirmation only while chats are open, and otherwise goes offline at
		// once. Exit always asks, with a message that depends on open chats.
		Pica.progressScreen.setState(6, Pica.display.getCurrent());

		if (Pica.contactList.chatGroup.items.size() > 0) ScrollList.showAlert(Pica.messages[35], Pica.messages[141], logoutConfirmCommand, logoutDeclineCommand);
		else ContactListScreen.logout(false);



	} else if (c == exitCommand) {

		Pica.progressScreen.setState(8, Pica.display.getCurrent());

		if (Pica.contactList.chatGroup.items.size() > 0) ScrollList.showAlert(Pica.messages[35], Pica.messages[149], exitConfirmCommand, exitDeclineCommand);
		else ScrollList.showAlert(Pica.messages[35], Pica.messages[150], exitConfirmCommand, exitDeclineCommand);


	} else if (c == logoutConfirmCommand) {

		ContactListScreen.logout(false);

	} else if (c == logoutDeclineCommand) {

		Pica.display.setCurrent(Pica.tabCanvas);

	} else if (c == exitConfirmCommand) {

		ContactListScreen.logout(true);
	} else if (c == exitDeclineCommand) Pica.display.setCurrent(Pica.tabCanvas);

	}

	/**
	 * Any running name-scroll timer is cancelled at each entry passed. A new one starts only for
	 * the focused entry whose title would overrun the row, first ticking after 1000 ms, then
	 * every 200 ms.
	 */
	final public void restartMarquee(){

		//start scrolling the focused entry's title when it is too wide
		int n = 0; 
		for(int i = 0; i < this.getItems().size(); i++)
		{
			IconDrawer row = (IconDrawer)this.getItems().elementAt(i);
			n++;
			ServiceItem entry = null;

			if(row instanceof ServiceItem)
			{
				entry = (ServiceItem)row;

				Pica.scrollingEntry = null;
				if(Pica.scrollTimer != null)
				{
					Pica.scrollTimer.cancel();
					Pica.scrollTimer = null;
				}

				if(focused == entry)
				if(Pica.font.stringWidth(entry.title) + IconDrawer.thirdSlotX >= Pica.screenWidth - 12 - TabCanvas.ellipsisWidth){
	        		Pica.scrollingEntry = entry;
					Pica.scrollingEntry.textX = IconDrawer.thirdSlotX;
					Pica.scrollTimer = new Timer();
					ScrollTask task = new ScrollTask();
					Pica.scrollTimer.schedule(task, 1000, 200);
					return;
				}
				Pica.scrollingEntry = null;
			}

			else if(row instanceof GroupItem)
			{
				GroupItem group = (GroupItem)row;
				int count = group.items.size();
				for(int j = 0; j < count; j++)
				{
					entry = (ServiceItem)group.items.getItem(j);

					Pica.scrollingEntry = null;
                    if(Pica.scrollTimer != null)
					{
						Pica.scrollTimer.cancel();
						Pica.scrollTimer = null;
					}

					if(focused == entry)
					if(Pica.font.stringWidth(entry.title) + IconDrawer.thirdSlotX >= Pica.screenWidth -12 - TabCanvas.ellipsisWidth){
						Pica.scrollingEntry = entry;
						Pica.scrollingEntry.textX = IconDrawer.thirdSlotX;
						Pica.scrollTimer = new Timer();
						ScrollTask task = new ScrollTask();
						Pica.scrollTimer.schedule(task, 1000, 200);
						return;
					}
					Pica.scrollingEntry = null;
				}
			}

			// n counts top-level items only, not entries, so the search stops after rowsPerPage
			// of them.
			if(n > ScrollList.rowsPerPage) 
				return;
		}
	}

	/**
	 * Collapses all groups and returns to the top; expandAll expands them all again.
	 */
	final public void collapseAll(){

		for(int i = 0; i < getItems().size(); i++)
			if(getItem(i) instanceof GroupItem)
				((GroupItem)getItem(i)).expanded = false;
		selected = 0;
		firstVisible = 0;
		
	}

	final public void expandAll(){
		for(int i = 0; i < getItems().size(); i++)
			if(getItem(i) instanceof GroupItem)
				((GroupItem)getItem(i)).expanded = true;

	}
}
