package pica;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GroupedMenu extends ListBase
{
    public Object selected;
    private Command expandCommand;
    private Command collapseCommand;
    private Command deleteCommand;
    private Command backCommand;
    private Command clearCommand;
    private Command noCommand;
    private Command returnCommand;
    private Command yesCommand;
    private Command cancelCommand;
    // Command sets shown for an expanded group, a collapsed group and a link entry.
    private int expandedState = 1;
    private int collapsedState = 2;
    private int selectedState = 3;
    private Command openCommand;

    public GroupedMenu()
    {
        super(Pica.screenHeight);
        expandCommand = new Command(Pica.messages[161], 1, 0);
        collapseCommand = new Command(Pica.messages[162], 1, 0);
        clearCommand = new Command(Pica.messages[31], 2, 0);
        deleteCommand = new Command(Pica.messages[60], 1, 1);
        backCommand = new Command(Pica.messages[136], 1, 2);
        openCommand = new Command(Pica.messages[0], 1, 0);
        noCommand = new Command(Pica.messages[0], 1, 1);
        returnCommand = new Command(Pica.messages[1], 2, 0);
        yesCommand = new Command(Pica.messages[0], 1, 1);
        cancelCommand = new Command(Pica.messages[1], 2, 0);
    }

    public final ServiceEntry findLink(String s)
    {
        for(int j = 0; j < size(); j++)
        {
            ContactGroup linkgroup = (ContactGroup)itemAt(j);
            ListView links = linkgroup.items;
            for(int k = 0; k < links.size2(); k++)
            {
                ServiceEntry linkentry = (ServiceEntry)links.getItem(k);
                if(linkentry.equals(s))
                {
                    return linkentry;
                }
            }
        }
        return null;
    }

    public final void addLink(String s, String s1, String s2, int i, String as[][], String s3, String s4)
    {
        try
        {
            ServiceEntry link = Pica.serviceList.findTrack(s);
            ContactGroup linkgroup = Pica.serviceList.findFolderContaining(s);
            ContactGroup linkgroup1 = new ContactGroup(s2, (byte)5);
            ServiceEntry linkentry = new ServiceEntry(s, s1, i, as, linkgroup1, s3, s4);
            if(link != null)
            {
                link.title = s1;
                linkentry.index = link.index;
                if(linkgroup.equals(linkgroup1))
                {
                    return;
                }
                linkgroup.items.removeItem(link);
            }
            linkentry.label = MainCanvas.truncateText(s1, 1);
            addGroup(linkgroup1);
            addLinkToGroup(linkentry, linkgroup1.key);
        }
        catch(Exception exception)
        {
            return;
        }
    }

    private void addGroup(ContactGroup linkgroup)
        throws Exception
    {
        if(items().contains(linkgroup))
        {
            return;
        }
        ContactGroup link;
        if((link = findGroupByName(linkgroup.key, linkgroup.type)) != null)
        {
            return;
        } 
            addItem(linkgroup);
    
        return;
    }

    private ContactGroup findGroupByName(String s, byte byte0)
    {
        for(int j = 0; j < items().size(); j++)
        {
            ContactGroup linkgroup = (ContactGroup)items().elementAt(j);
            if(s.equals(linkgroup.key) && byte0 == linkgroup.type)
            {
                return linkgroup;
            }
        }
        return null;
    }

    public final ContactGroup findGroupOf(String s)
    {
        for(int j = 0; j < size(); j++)
        {
            ContactGroup linkgroup = (ContactGroup)itemAt(j);
            ListView links = linkgroup.items;
            for(int k = 0; k < links.size2(); k++)
            {
                ServiceEntry linkentry = (ServiceEntry)links.getItem(k);
                if(linkentry.equals(s))
                {
                    return linkgroup;
                }
            }
        }
        return null;
    }

    private void addLinkToGroup(ServiceEntry linkentry, String s)
    {
        ContactGroup linkgroup;
        if((linkgroup = findGroupByName(s, (byte)5)) != null)
        {
            linkgroup.items.addItem(linkentry);
        }
    }

    public final void activateSelected()
    {
        if(selected instanceof ContactGroup)
        {
            int slots = commandSet();
            ((ContactGroup)selected).expanded = !((ContactGroup)selected).expanded;
            removeCommands((MainCanvas) (Object) Pica.tabCanvas, slots);
            addCommands((MainCanvas) (Object) Pica.tabCanvas, commandSet());
        } 
        else if(selected instanceof ServiceEntry)
        {
            ServiceEntry linkentry = (ServiceEntry)selected;
            Pica.display.setCurrent(new ServiceListScreen(linkentry, linkentry.name));
        }
    }

    public final void paint(Graphics graphics)
    {
        boolean flag = false;
        int k = ListBase.headerHeight;
        int i = ListBase.visibleRows;
        if(itemCount > i || topIndex > 0)
        {
            flag = true;
        }
        int l = 0;
        if(items().size() == 0)
        {
              return;
        }
        for(int i2 = 0; i2 < items().size(); i2++)
        {
            ContactGroup linkgroup;
            if(!(linkgroup = (ContactGroup)items().elementAt(i2)).expanded && l < topIndex)
            {
                l++;
            }
            else
            {
                if(i > 0 && l >= topIndex)
                {
                    if(cursor == l)
                    {
                        ListBase.drawPanel(graphics, k, Pica.rowHeight, flag);
                        selected = (ContactGroup) items().elementAt(i2);
                    }
                    linkgroup.paint(graphics, k + Pica.rowHeight / 2);
                    i--;
                    k += Pica.rowHeight;
                }
                if(linkgroup.expanded)
                {
                    int i1 = linkgroup.items.size2();
                    for(int j1 = 0; j1 < i1; j1++)
                    {
                        if(l + j1 + 1 >= topIndex && i > 0)
                        {
                            if(cursor == l + j1 + 1)
                            {
                                ListBase.drawPanel(graphics, k, Pica.rowHeight, flag);
                                selected = (ServiceEntry) linkgroup.items.getItems().elementAt(j1);
                            }
                            ServiceEntry linkentry;
                            (linkentry = (ServiceEntry) linkgroup.items.getItems().elementAt(j1)).paint(graphics, k + Pica.rowHeight / 2);
                            i--;
                            k += Pica.rowHeight;
                        }
                    }

                    l += i1;
                }
                l++;
            }
        }
        int k1 = ListBase.visibleRows;
        if(flag)
        {
            knobTop = Pica.rowHeight * topIndex * (Pica.screenHeight - 28 - 22) / (itemCount * Pica.rowHeight);
            knobHeight = (Pica.screenHeight + 4 - ListBase.headerHeight) * (Pica.screenHeight - 28 - 22) / (itemCount * Pica.rowHeight);
            if(39 + knobHeight + knobTop >= Pica.screenHeight - 11)
            {
                knobHeight = Pica.screenHeight - 11 - knobTop - 28 - 11;
            }
            if(itemCount > k1 && topIndex == 0)
            {
                ListBase.drawScrollbar(graphics, Pica.screenWidth - 11, 39, 10, Pica.screenHeight - 28 - 22, ((itemCount + k1) - 2) * Pica.rowHeight, ListBase.bottomY, knobTop, knobHeight);
            } 
            else
            {
                ListBase.drawScrollbar(graphics, Pica.screenWidth - 11, 39, 10, Pica.screenHeight - 28 - 22, ((itemCount + k1) - 2) * Pica.rowHeight, ((itemCount + k1) - 2 - topIndex) * Pica.rowHeight, knobTop, knobHeight);
            }
            graphics.setColor(0);
            ListBase.drawArrows(graphics, Pica.screenWidth - 11, 28, Pica.screenHeight - 11);
        } 
        else
        {
            knobTop = 0;
            knobHeight = 0;
        }
    }

    public final void prepareLayout()
    {
        int i = ListBase.visibleRows;
        int k = 0;
        if(items().size() == 0)
        {
            return;
        }
        for(int j = 0; j < items().size(); j++)
        {
            ContactGroup linkgroup;
            if(!(linkgroup = (ContactGroup)items().elementAt(j)).expanded && k < topIndex)
            {
                k++;
            }
            else
            {
                if(i > 0 && k >= topIndex)
                {
                    if(cursor == k)
                    {
                        selected = (ContactGroup) items().elementAt(j);
                    }
                    i--;
                }
                if(linkgroup.expanded)
                {
                    int l = linkgroup.items.size2();
                    for(int i1 = 0; i1 < l; i1++)
                    {
                        if(k + i1 + 1 >= topIndex && i > 0)
                        {
                            if(cursor == k + i1 + 1)
                            {
                                selected = (ServiceEntry) linkgroup.items.getItems().elementAt(i1);
                            }
                            i--;
                        }
                    }

                    k += l;
                }
                k++;
            }
        }
        itemCount = k;
    }

    public final void removeCommands(MainCanvas fmain, int i)
    {
        if(i == expandedState)
        {
            ((Displayable) (fmain)).removeCommand(collapseCommand);
        } 
        else if(i == collapsedState)
        {
            ((Displayable) (fmain)).removeCommand(expandCommand);
        }
        if(i == selectedState)
        {
            ((Displayable) (fmain)).removeCommand(openCommand);
        }
        ((Displayable) (fmain)).removeCommand(deleteCommand);
        ((Displayable) (fmain)).removeCommand(backCommand);
        ((Displayable) (fmain)).removeCommand(clearCommand);
    }

    public final void addCommands(MainCanvas fmain, int i)
    {
        if(i == selectedState)
        {
            ((Displayable) (fmain)).addCommand(openCommand);
        } 
        else if(i == expandedState)
        {
            ((Displayable) (fmain)).addCommand(collapseCommand);
        } 
        else if(i == collapsedState)
        {
            ((Displayable) (fmain)).addCommand(expandCommand);
        }
        ((Displayable) (fmain)).addCommand(deleteCommand);
        ((Displayable) (fmain)).addCommand(backCommand);
        ((Displayable) (fmain)).addCommand(clearCommand);
        ((Displayable) (fmain)).setCommandListener(fmain);
    }

    public final void switchCommands(MainCanvas fmain, int i, int j)
    {
        if(i == expandedState)
        {
            ((Displayable) (fmain)).removeCommand(collapseCommand);
        } 
        else if(i == collapsedState)
        {
            ((Displayable) (fmain)).removeCommand(expandCommand);
        }
        if(i == selectedState)
        {
            ((Displayable) (fmain)).removeCommand(openCommand);
        }
        if(j == selectedState)
        {
            ((Displayable) (fmain)).addCommand(openCommand);
            return;
        } 
        if(j == expandedState)
        {
            ((Displayable) (fmain)).addCommand(collapseCommand);
        } 
        else if(j == collapsedState)
        {
            ((Displayable) (fmain)).addCommand(expandCommand);
        }
    }

    public final int commandSet()
    {
        int i = 0;
        if(selected instanceof ContactGroup)
        {
            if(((ContactGroup)selected).expanded)
            {
                i = expandedState;
            } 
            else
            {
                i = collapsedState;
            } 
        } 
        else if(selected instanceof ServiceEntry)
        {
            i = selectedState;
        } 
        return i;
    }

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
        else if(command == backCommand)
        {
            Pica.contactList.showAbout();
        } 
        else if(command == deleteCommand)
        {
            Pica.progressScreen.setState(6, ((Displayable) (Pica.display.getCurrent())));
            if(Pica.contactList.onlineGroup.items.size2() > 0)
            {
                ListBase.showAlert(Pica.messages[35], Pica.messages[141], noCommand, returnCommand);
            } 
            else
            {
                ContactListScreen.setOnline(false);
            } 
        } 
        else if(command == clearCommand)
        {
            Pica.progressScreen.setState(8, ((Displayable) (Pica.display.getCurrent())));
            if(Pica.contactList.onlineGroup.items.size2() > 0)
            {
                ListBase.showAlert(Pica.messages[35], Pica.messages[149], yesCommand, cancelCommand);
            } 
            else
            {
                ListBase.showAlert(Pica.messages[35], Pica.messages[150], yesCommand, cancelCommand);
            } 
        } 
        else if(command == noCommand)
        {
            ContactListScreen.setOnline(false);
        } 
        else if(command == returnCommand)
        {
            Pica.display.setCurrent(Pica.tabCanvas);
        } 
        else if(command == yesCommand)
        {
            ContactListScreen.setOnline(true);
        } 
        else if(command == cancelCommand)
        {
            Pica.display.setCurrent(Pica.tabCanvas);
        }
    }

    // Starts the scrolling timer for the selected entry when its caption is too wide to fit.
    public final void scrollToSelection()
    {
        int l = 0;
        for (int k = 0; k < items().size();k++)
        {
            IconDrawer flayout = (IconDrawer) items().elementAt(k);
            ++l;
            if (flayout instanceof ServiceEntry)
            {
                ServiceEntry linkentry = (ServiceEntry) flayout;
                Pica.scrollingEntry = null;
                if (Pica.scrollTimer != null)
                {
                    Pica.scrollTimer.cancel();
                    Pica.scrollTimer = null;
                }
                if (selected == linkentry && Pica.font.stringWidth(linkentry.title) + IconDrawer.thirdSlotX >= Pica.screenWidth - 12 - MainCanvas.ellipsisWidth)
                {
                    Pica.scrollingEntry = linkentry;
                    Pica.scrollingEntry.iconX = IconDrawer.thirdSlotX;
                    Pica.scrollTimer = new Timer();
                    RefreshTask refreshtask = new RefreshTask();
                    Pica.scrollTimer.schedule(refreshtask, 1000L, 200L);
                    return;
                }
                Pica.scrollingEntry = null;
            } else
            if (flayout instanceof ContactGroup)
            {
                ContactGroup linkgroup = (ContactGroup)flayout;
                for (int i1 = 0; i1 < linkgroup.items.size2(); i1++)
                {
                    ServiceEntry linkentry1 = (ServiceEntry)linkgroup.items.getItem(i1);
                    Pica.scrollingEntry = null;
                    if (Pica.scrollTimer != null)
                    {
                        Pica.scrollTimer.cancel();
                        Pica.scrollTimer = null;
                    }
                    if (selected == linkentry1 && Pica.font.stringWidth(linkentry1.title) + IconDrawer.thirdSlotX >= Pica.screenWidth - 12 - MainCanvas.ellipsisWidth)
                    {
                        Pica.scrollingEntry = linkentry1;
                        Pica.scrollingEntry.iconX = IconDrawer.thirdSlotX;
                        Pica.scrollTimer = new Timer();
                        RefreshTask refreshtask1 = new RefreshTask();
                        Pica.scrollTimer.schedule(refreshtask1, 1000L, 200L);
                        return;
                    }
                    Pica.scrollingEntry = null;
                }
            }
            if (l > ListBase.visibleRows)
            {
                return;
            }
        }
    }

    public final void previousSection()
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

    public final void nextSection()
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
