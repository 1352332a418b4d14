/*
 * Shows folders of service links as one scrolling list in which each folder is a row and, when
 * expanded, each of its links takes a row below it. Rows are numbered in that flattened order.
 * prepareLayout walks the folders to count rows into itemCount and to find the item under cursor,
 * and paint repeats the walk from topIndex while drawing. The item found is kept in selected,
 * which commandSet maps to a command set, so the soft keys follow whichever row the last walk
 * landed on. addLink files links into type-5 folders matched by name, and opening a link hands it
 * to ServiceListScreen.
 */
package pica;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class GroupedMenu extends ListBase
{
    /**
     * Item under the cursor as found by the last paint or prepareLayout walk, either a
     * ContactGroup or a ServiceEntry; it stays null until a walk first reaches the cursor row.
     */
    public Object selected;
    /**
     * expandCommand and collapseCommand toggle the selected folder, while the confirm/decline
     * pairs are the two answers of the logout and exit alerts raised in onCommand.
     */
    private Command expandCommand;
    private Command collapseCommand;
    private Command logoutCommand;
    private Command helpCommand;
    private Command exitCommand;
    private Command logoutConfirmCommand;
    private Command logoutDeclineCommand;
    private Command exitConfirmCommand;
    private Command exitDeclineCommand;
    // Command sets shown for an expanded group, a collapsed group and a link entry.
    private int expandedState = 1;
    private int collapsedState = 2;
    private int entryState = 3;
    /**
     * Offered in place of expand or collapse when a link row is selected, and handled by
     * activateSelected.
     */
    private Command openCommand;

    public GroupedMenu()
    {
        super(Pica.screenHeight);
        expandCommand = new Command(Pica.messages[161], Command.SCREEN, 0);
        collapseCommand = new Command(Pica.messages[162], Command.SCREEN, 0);
        exitCommand = new Command(Pica.messages[31], Command.BACK, 0);
        logoutCommand = new Command(Pica.messages[60], Command.SCREEN, 1);
        helpCommand = new Command(Pica.messages[136], Command.SCREEN, 2);
        openCommand = new Command(Pica.messages[0], Command.SCREEN, 0);
        // Both confirm commands share their label with openCommand, and both decline commands
        // share one back label, so onCommand tells them apart by object identity, not by text.
        logoutConfirmCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
        logoutDeclineCommand = new Command(Pica.messages[1], Command.BACK, 0);
        exitConfirmCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
        exitDeclineCommand = new Command(Pica.messages[1], Command.BACK, 0);
    }

    /**
     * Returns the first link whose equals accepts the id, scanning folders in list order and each
     * folder's links in order whether the folder is expanded or not; returns null if none matches.
     * Every top-level item is cast to ContactGroup.
     */
    public final ServiceEntry findLink(String id)
    {
        for(int j = 0; j < size(); j++)
        {
            ContactGroup group = (ContactGroup)itemAt(j);
            ListView links = group.items;
            for(int k = 0; k < links.size(); k++)
            {
                ServiceEntry entry = (ServiceEntry)links.getItem(k);
                if(entry.equals(id))
                {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Files a link under the folder named folder, moving it there if it already sits in another
     * folder. The new ContactGroup object only names the target: addGroup adds it just when no
     * type-5 folder of that name exists, and addLinkToGroup then files the entry in whichever
     * folder carries that name.
     */
    public final void addLink(String id, String title, String folder, int icon, String rows[][], String mode, String params)
    {
        try
        {
            // The existing link and its folder are looked up through Pica.serviceList, so the
            // update and the removal act on whatever list that field holds.
            ServiceEntry oldEntry = Pica.serviceList.findTrack(id);
            ContactGroup oldGroup = Pica.serviceList.findFolderContaining(id);
            ContactGroup newGroup = new ContactGroup(folder, (byte)5);
            ServiceEntry newEntry = new ServiceEntry(id, title, icon, rows, newGroup, mode, params);
            // For a known link the title is updated in place and the fresh entry keeps the old
            // icon. If the folder is unchanged the old entry stays and nothing is added; otherwise
            // the old entry is removed from its folder before the new one is filed.
            if(oldEntry != null)
            {
                oldEntry.title = title;
                newEntry.iconIndex = oldEntry.iconIndex;
                if(oldGroup.equals(newGroup))
                {
                    return;
                }
                oldGroup.items.removeItem(oldEntry);
            }
            // The row label is the title as returned by MainCanvas.truncateText with argument 1.
            newEntry.label = MainCanvas.truncateText(title, 1);
            addGroup(newGroup);
            addLinkToGroup(newEntry, newGroup.key);
        }
        catch(Exception exception)
        {
            // Any exception ends the call with no report, and whatever steps already ran stay in
            // effect.
            return;
        }
    }

    /**
     * Adds the folder only when no equal object is already listed and no folder with the same key
     * and type exists, so at most one folder per name and type is kept.
     */
    private void addGroup(ContactGroup group)
        throws Exception
    {
        if(items().contains(group))
        {
            return;
        }
        ContactGroup existing;
        if((existing = findGroupByName(group.key, group.type)) != null)
        {
            return;
        } 
            addItem(group);
    
        return;
    }

    /**
     * Linear search for a folder that matches both key and type; a folder with the same name but
     * another type does not match. Returns null when nothing matches.
     */
    private ContactGroup findGroupByName(String name, byte type)
    {
        for(int j = 0; j < items().size(); j++)
        {
            ContactGroup group = (ContactGroup)items().elementAt(j);
            if(name.equals(group.key) && type == group.type)
            {
                return group;
            }
        }
        return null;
    }

    /**
     * Same walk as findLink, but returns the folder holding the first matching link, or null.
     */
    public final ContactGroup findGroupOf(String id)
    {
        for(int j = 0; j < size(); j++)
        {
            ContactGroup group = (ContactGroup)itemAt(j);
            ListView links = group.items;
            for(int k = 0; k < links.size(); k++)
            {
                ServiceEntry entry = (ServiceEntry)links.getItem(k);
                if(entry.equals(id))
                {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Only type-5 folders are searched; if none carries groupName, the entry is dropped without
     * notice.
     */
    private void addLinkToGroup(ServiceEntry entry, String groupName)
    {
        ContactGroup group;
        if((group = findGroupByName(groupName, (byte)5)) != null)
        {
            group.items.addItem(entry);
        }
    }

    /**
     * Acts on the row chosen by the last walk: a folder flips between expanded and collapsed, and
     * a link opens its action list.
     */
    public final void activateSelected()
    {
        if(selected instanceof ContactGroup)
        {
            // The old set must be read before the flip, since commandSet derives expand or
            // collapse from the expanded flag. Reading it afterwards would remove the wrong
            // command and leave the old one on the canvas.
            int oldSet = commandSet();
            ((ContactGroup)selected).expanded = !((ContactGroup)selected).expanded;
            removeCommands((MainCanvas) (Object) Pica.tabCanvas, oldSet);
            addCommands((MainCanvas) (Object) Pica.tabCanvas, commandSet());
        } 
        else if(selected instanceof ServiceEntry)
        {
            ServiceEntry entry = (ServiceEntry)selected;
            Pica.display.setCurrent(new ServiceListScreen(entry, entry.name));
        }
    }

    /**
     * Draws at most visibleRows rows from topIndex down, starting at headerHeight and stepping
     * rowHeight each time; the row equal to cursor gets a highlight panel and becomes selected.
     * Example: folder A expanded with two links and folder B collapsed number as A=0, links 1 and
     * 2, B=3. With topIndex 1, A's header is skipped and the two links and B are drawn.
     */
    public final void paint(Graphics graphics)
    {
        boolean scrollbar = false;
        int y = ListBase.headerHeight;
        int rowsLeft = ListBase.visibleRows;
        // itemCount is read as the last prepareLayout left it, and prepareLayout is the only
        // method here that sets it, so that call must follow any change to the folders before
        // painting.
        if(itemCount > rowsLeft || topIndex > 0)
        {
            scrollbar = true;
        }
        int row = 0;
        // An empty list returns before the scrollbar fields are touched, so thumbOffset and
        // thumbHeight keep their previous values.
        if(items().size() == 0)
        {
              return;
        }
        for(int index = 0; index < items().size(); index++)
        {
            ContactGroup group;
            // A collapsed folder above the window takes exactly one row and is skipped. An
            // expanded one above the window falls through, so its links are still counted and
            // drawn if they reach into the window.
            if(!(group = (ContactGroup)items().elementAt(index)).expanded && row < topIndex)
            {
                row++;
            }
            else
            {
                if(rowsLeft > 0 && row >= topIndex)
                {
                    if(cursor == row)
                    {
                        ListBase.drawPanel(graphics, y, Pica.rowHeight, scrollbar);
                        selected = (ContactGroup) items().elementAt(index);
                    }
                    // Content is drawn at the row's vertical middle, y plus half a row.
                    group.paint(graphics, y + Pica.rowHeight / 2);
                    rowsLeft--;
                    y += Pica.rowHeight;
                }
                if(group.expanded)
                {
                    int entryCount = group.items.size();
                    for(int entryIndex = 0; entryIndex < entryCount; entryIndex++)
                    {
                        // Link rows are numbered right after their folder's row, so the link at
                        // entryIndex is row number row+entryIndex+1.
                        if(row + entryIndex + 1 >= topIndex && rowsLeft > 0)
                        {
                            if(cursor == row + entryIndex + 1)
                            {
                                ListBase.drawPanel(graphics, y, Pica.rowHeight, scrollbar);
                                selected = (ServiceEntry) group.items.getItems().elementAt(entryIndex);
                            }
                            ServiceEntry entry;
                            (entry = (ServiceEntry) group.items.getItems().elementAt(entryIndex)).paint(graphics, y + Pica.rowHeight / 2);
                            rowsLeft--;
                            y += Pica.rowHeight;
                        }
                    }

                    // Advancing past all links, whether drawn or not, keeps the numbering equal to
                    // the count prepareLayout makes.
                    row += entryCount;
                }
                row++;
            }
        }
        int rows = ListBase.visibleRows;
        if(scrollbar)
        {
            // The thumb offset is topIndex/itemCount of the track length screenHeight-50, with
            // rowHeight cancelling out. For example, screenHeight 320, topIndex 2 and itemCount 10
            // give 2*270/10 = 54.
            thumbOffset = Pica.rowHeight * topIndex * (Pica.screenHeight - 28 - 22) / (itemCount * Pica.rowHeight);
            // The thumb height is the list area height plus four, taken as a share of all
            // itemCount rows and scaled onto the same track.
            thumbHeight = (Pica.screenHeight + 4 - ListBase.headerHeight) * (Pica.screenHeight - 28 - 22) / (itemCount * Pica.rowHeight);
            // If the thumb would reach screenHeight-11, its height is cut to
            // screenHeight-50-thumbOffset, so offset plus height never exceeds the track length.
            if(39 + thumbHeight + thumbOffset >= Pica.screenHeight - 11)
            {
                thumbHeight = Pica.screenHeight - 11 - thumbOffset - 28 - 11;
            }
            // At the top of a list longer than the window the scrollbar is given ListBase.bottomY;
            // otherwise it gets a value computed from the rows that remain below topIndex.
            if(itemCount > rows && topIndex == 0)
            {
                ListBase.drawScrollbar(graphics, Pica.screenWidth - 11, 39, 10, Pica.screenHeight - 28 - 22, ((itemCount + rows) - 2) * Pica.rowHeight, ListBase.bottomY, thumbOffset, thumbHeight);
            } 
            else
            {
                ListBase.drawScrollbar(graphics, Pica.screenWidth - 11, 39, 10, Pica.screenHeight - 28 - 22, ((itemCount + rows) - 2) * Pica.rowHeight, ((itemCount + rows) - 2 - topIndex) * Pica.rowHeight, thumbOffset, thumbHeight);
            }
            graphics.setColor(0);
            ListBase.drawArrows(graphics, Pica.screenWidth - 11, 28, Pica.screenHeight - 11);
        } 
        else
        {
            thumbOffset = 0;
            thumbHeight = 0;
        }
    }

    /**
     * Runs the same row walk as paint without drawing. It refreshes selected for the cursor row
     * and stores the total row count in itemCount: every folder plus each link of an expanded
     * folder, 4 in the paint example.
     */
    public final void prepareLayout()
    {
        int rowsLeft = ListBase.visibleRows;
        int row = 0;
        if(items().size() == 0)
        {
            return;
        }
        for(int j = 0; j < items().size(); j++)
        {
            ContactGroup group;
            if(!(group = (ContactGroup)items().elementAt(j)).expanded && row < topIndex)
            {
                row++;
            }
            else
            {
                if(rowsLeft > 0 && row >= topIndex)
                {
                    if(cursor == row)
                    {
                        selected = (ContactGroup) items().elementAt(j);
                    }
                    rowsLeft--;
                }
                if(group.expanded)
                {
                    int entryCount = group.items.size();
                    for(int entryIndex = 0; entryIndex < entryCount; entryIndex++)
                    {
                        if(row + entryIndex + 1 >= topIndex && rowsLeft > 0)
                        {
                            if(cursor == row + entryIndex + 1)
                            {
                                selected = (ServiceEntry) group.items.getItems().elementAt(entryIndex);
                            }
                            rowsLeft--;
                        }
                    }

                    row += entryCount;
                }
                row++;
            }
        }
        itemCount = row;
    }

    /**
     * Removes the command specific to set plus the three common ones. Set 0, which commandSet
     * returns when nothing is selected, removes only the common ones.
     */
    public final void removeCommands(MainCanvas canvas, int set)
    {
        if(set == expandedState)
        {
            canvas.removeCommand(collapseCommand);
        } 
        else if(set == collapsedState)
        {
            canvas.removeCommand(expandCommand);
        }
        if(set == entryState)
        {
            canvas.removeCommand(openCommand);
        }
        canvas.removeCommand(logoutCommand);
        canvas.removeCommand(helpCommand);
        canvas.removeCommand(exitCommand);
    }

    /**
     * Mirror of removeCommands; it also makes the canvas its own listener, so these commands are
     * delivered to MainCanvas itself.
     */
    public final void addCommands(MainCanvas canvas, int set)
    {
        if(set == entryState)
        {
            canvas.addCommand(openCommand);
        } 
        else if(set == expandedState)
        {
            canvas.addCommand(collapseCommand);
        } 
        else if(set == collapsedState)
        {
            canvas.addCommand(expandCommand);
        }
        canvas.addCommand(logoutCommand);
        canvas.addCommand(helpCommand);
        canvas.addCommand(exitCommand);
        canvas.setCommandListener(canvas);
    }

    /**
     * Swaps only the set-specific command and leaves logout, help and exit in place, which suits
     * moving the cursor between rows of different kinds.
     */
    public final void switchCommands(MainCanvas canvas, int oldSet, int newSet)
    {
        if(oldSet == expandedState)
        {
            canvas.removeCommand(collapseCommand);
        } 
        else if(oldSet == collapsedState)
        {
            canvas.removeCommand(expandCommand);
        }
        if(oldSet == entryState)
        {
            canvas.removeCommand(openCommand);
        }
        if(newSet == entryState)
        {
            canvas.addCommand(openCommand);
            return;
        } 
        if(newSet == expandedState)
        {
            canvas.addCommand(collapseCommand);
        } 
        else if(newSet == collapsedState)
        {
            canvas.addCommand(expandCommand);
        }
    }

    /**
     * Maps selected to the expanded-folder, collapsed-folder or link set, or to 0 when selected is
     * null or of any other type.
     */
    public final int commandSet()
    {
        int set = 0;
        if(selected instanceof ContactGroup)
        {
            if(((ContactGroup)selected).expanded)
            {
                set = expandedState;
            } 
            else
            {
                set = collapsedState;
            } 
        } 
        else if(selected instanceof ServiceEntry)
        {
            set = entryState;
        } 
        return set;
    }

    /**
     * Expand, collapse and open all route to activateSelected, which picks the action from the
     * type of selected rather than from the command.
     */
    public final void onCommand(Command command)
    {
        if(command == collapseCommand)
        {
            activateSelected();
        } 
        else if(command == expandCommand)
        {
            activateSelected();
        } 
        else if(command == openCommand)
        {
            activateSelected();
        } 
        else if(command == helpCommand)
        {
            Pica.contactList.showHelp();
        } 
        else if(command == logoutCommand)
        {
            Pica.progressScreen.setState(6, Pica.display.getCurrent());
            // Logout asks for confirmation only while the chat group holds items; when it holds
            // none, logout happens at once.
            if(Pica.contactList.chatGroup.items.size() > 0)
            {
                ListBase.showAlert(Pica.messages[35], Pica.messages[141], logoutConfirmCommand, logoutDeclineCommand);
            } 
            else
            {
                ContactListScreen.logout(false);
            } 
        } 
        else if(command == exitCommand)
        {
            Pica.progressScreen.setState(8, Pica.display.getCurrent());
            // Exit always asks for confirmation; only the message changes with whether the chat
            // group holds items.
            if(Pica.contactList.chatGroup.items.size() > 0)
            {
                ListBase.showAlert(Pica.messages[35], Pica.messages[149], exitConfirmCommand, exitDeclineCommand);
            } 
            else
            {
                ListBase.showAlert(Pica.messages[35], Pica.messages[150], exitConfirmCommand, exitDeclineCommand);
            } 
        } 
        else if(command == logoutConfirmCommand)
        {
            // The logout flag is false here and true for a confirmed exit, which is the only
            // difference between the two confirmed paths.
            ContactListScreen.logout(false);
        } 
        else if(command == logoutDeclineCommand)
        {
            Pica.display.setCurrent(Pica.tabCanvas);
        } 
        else if(command == exitConfirmCommand)
        {
            ContactListScreen.logout(true);
        } 
        else if(command == exitDeclineCommand)
        {
            Pica.display.setCurrent(Pica.tabCanvas);
        }
    }

    // Starts the scrolling timer for the selected entry when its caption is too wide to fit.
    public final void restartMarquee()
    {
        // Scans top-level items in order, plus the links inside every folder whether expanded or
        // not. Each link examined first stops any running timer and clears Pica.scrollingEntry, so
        // only the selected overlong link can leave a timer running. On a match, textX starts at
        // thirdSlotX and RefreshTask runs after 1000 ms, then every 200 ms.
        int count = 0;
        for (int k = 0; k < items().size();k++)
        {
            IconDrawer node = (IconDrawer) items().elementAt(k);
            ++count;
            if (node instanceof ServiceEntry)
            {
                ServiceEntry entry = (ServiceEntry) node;
                Pica.scrollingEntry = null;
                if (Pica.scrollTimer != null)
                {
                    Pica.scrollTimer.cancel();
                    Pica.scrollTimer = null;
                }
                if (selected == entry && Pica.font.stringWidth(entry.title) + IconDrawer.thirdSlotX >= Pica.screenWidth - 12 - MainCanvas.ellipsisWidth)
                {
                    Pica.scrollingEntry = entry;
                    Pica.scrollingEntry.textX = IconDrawer.thirdSlotX;
                    Pica.scrollTimer = new Timer();
                    Pica.scrollTimer.schedule(new RefreshTask(), 1000L, 200L);
                    return;
                }
                Pica.scrollingEntry = null;
            } else
            if (node instanceof ContactGroup)
            {
                ContactGroup group = (ContactGroup)node;
                for (int i1 = 0; i1 < group.items.size(); i1++)
                {
                    ServiceEntry groupEntry = (ServiceEntry)group.items.getItem(i1);
                    Pica.scrollingEntry = null;
                    if (Pica.scrollTimer != null)
                    {
                        Pica.scrollTimer.cancel();
                        Pica.scrollTimer = null;
                    }
                    if (selected == groupEntry && Pica.font.stringWidth(groupEntry.title) + IconDrawer.thirdSlotX >= Pica.screenWidth - 12 - MainCanvas.ellipsisWidth)
                    {
                        Pica.scrollingEntry = groupEntry;
                        Pica.scrollingEntry.textX = IconDrawer.thirdSlotX;
                        Pica.scrollTimer = new Timer();
                        Pica.scrollTimer.schedule(new RefreshTask(), 1000L, 200L);
                        return;
                    }
                    Pica.scrollingEntry = null;
                }
            }
            // count grows once per top-level item, not once per link, so the scan stops after
            // visibleRows+1 top-level items even if the selected link lies further down.
            if (count > ListBase.visibleRows)
            {
                return;
            }
        }
    }

    /**
     * Collapses every folder and moves cursor and topIndex back to the first row. itemCount and
     * selected keep their old values until the next prepareLayout.
     */
    public final void collapseAll()
    {
        int i = 0;
        for (int j = 0; j < items().size();j++)
        {
        	Object item = itemAt(j);
            if((item instanceof ContactGroup))
            {
            	((ContactGroup)item).expanded = false;
            }
        }
        cursor = i;
        topIndex = i;
    }

    /**
     * Expands every folder but leaves cursor, topIndex and itemCount unchanged.
     */
    public final void expandAll()
    {
        for (int j = 0; j < items().size();j++)
        {
        	Object item = itemAt(j);
            if((item instanceof ContactGroup))
            {
            	((ContactGroup)item).expanded = true;
            }
        }
    }
}
