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
        expandCommand = new Command(Pica.texts[161], 1, 0);
        collapseCommand = new Command(Pica.texts[162], 1, 0);
        clearCommand = new Command(Pica.texts[31], 2, 0);
        deleteCommand = new Command(Pica.texts[60], 1, 1);
        backCommand = new Command(Pica.texts[136], 1, 2);
        openCommand = new Command(Pica.texts[0], 1, 0);
        noCommand = new Command(Pica.texts[0], 1, 1);
        returnCommand = new Command(Pica.texts[1], 2, 0);
        yesCommand = new Command(Pica.texts[0], 1, 1);
        cancelCommand = new Command(Pica.texts[1], 2, 0);
    }

    public final LinkEntry findLink(String s)
    {
        for(int j = 0; j < itemCount(); j++)
        {
            LinkGroup linkgroup = (LinkGroup)itemAt(j);
            ListBase links = linkgroup.links;
            for(int k = 0; k < links.itemCount(); k++)
            {
                LinkEntry linkentry = (LinkEntry)links.itemAt(k);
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
            LinkEntry link = Pica.linkMenu.findLink(s);
            LinkGroup linkgroup = Pica.linkMenu.findGroupOf(s);
            LinkGroup linkgroup1 = new LinkGroup(s2, (byte)5);
            LinkEntry linkentry = new LinkEntry(s, s1, i, as, linkgroup1, s3, s4);
            if(link != null)
            {
                link.caption = s1;
                linkentry.target = link.target;
                if(linkgroup.equals(linkgroup1))
                {
                    return;
                }
                linkgroup.links.addItem(s);
            }
            linkentry.icon = MainCanvas.truncateText(s1, 1);
            addGroup(linkgroup1);
            addLinkToGroup(linkentry, linkgroup1.name);
        }
        catch(Exception exception)
        {
            return;
        }
    }

    private void addGroup(LinkGroup linkgroup)
        throws Exception
    {
        if(items().contains(linkgroup))
        {
            return;
        }
        LinkGroup link;
        if((link = findGroupByName(linkgroup.name, linkgroup.kind)) != null)
        {
            return;
        } 
            addItem(linkgroup);
    
        return;
    }

    private LinkGroup findGroupByName(String s, byte byte0)
    {
        for(int j = 0; j < items().size(); j++)
        {
            LinkGroup linkgroup = (LinkGroup)items().elementAt(j);
            if(s.equals(linkgroup.name) && byte0 == linkgroup.kind)
            {
                return linkgroup;
            }
        }
        return null;
    }

    public final LinkGroup findGroupOf(String s)
    {
        for(int j = 0; j < itemCount(); j++)
        {
            LinkGroup linkgroup = (LinkGroup)itemAt(j);
            ListBase links = linkgroup.links;
            for(int k = 0; k < links.itemCount(); k++)
            {
                LinkEntry linkentry = (LinkEntry)links.itemAt(k);
                if(linkentry.equals(s))
                {
                    return linkgroup;
                }
            }
        }
        return null;
    }

    private void addLinkToGroup(LinkEntry linkentry, String s)
    {
        LinkGroup linkgroup;
        if((linkgroup = findGroupByName(s, (byte)5)) != null)
        {
            linkgroup.links.addItem(linkentry);
        }
    }

    public final void activateSelected()
    {
        if(selected instanceof LinkGroup)
        {
            int slots = commandSlots();
            ((LinkGroup)selected).expanded = !((LinkGroup)selected).expanded;
            detachCommands(Pica.mainCanvas, slots);
            attachCommands(Pica.mainCanvas, commandSlots());
        } 
        else if(selected instanceof LinkEntry)
        {
            LinkEntry linkentry = (LinkEntry)selected;
            Pica.display.setCurrent(new ServiceListScreen(linkentry, linkentry.title));
        }
    }

    public final void paint(Graphics graphics)
    {
        boolean flag = false;
        int k = ListBase.headerHeight;
        int i = ListBase.visibleRows;
        if(itemTotal > i || topIndex > 0)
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
            LinkGroup linkgroup;
            if(!(linkgroup = (LinkGroup)items().elementAt(i2)).expanded && l < topIndex)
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
                        selected = (LinkGroup) items().elementAt(i2);
                    }
                    linkgroup.draw(graphics, k + Pica.rowHeight / 2);
                    i--;
                    k += Pica.rowHeight;
                }
                if(linkgroup.expanded)
                {
                    int i1 = linkgroup.links.itemCount();
                    for(int j1 = 0; j1 < i1; j1++)
                    {
                        if(l + j1 + 1 >= topIndex && i > 0)
                        {
                            if(cursor == l + j1 + 1)
                            {
                                ListBase.drawPanel(graphics, k, Pica.rowHeight, flag);
                                selected = (LinkEntry) linkgroup.links.items().elementAt(j1);
                            }
                            LinkEntry linkentry;
                            (linkentry = (LinkEntry) linkgroup.links.items().elementAt(j1)).draw(graphics, k + Pica.rowHeight / 2);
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
            thumbOffset = Pica.rowHeight * topIndex * (Pica.screenHeight - 28 - 22) / (itemTotal * Pica.rowHeight);
            state = (Pica.screenHeight + 4 - ListBase.headerHeight) * (Pica.screenHeight - 28 - 22) / (itemTotal * Pica.rowHeight);
            if(39 + state + thumbOffset >= Pica.screenHeight - 11)
            {
                state = Pica.screenHeight - 11 - thumbOffset - 28 - 11;
            }
            if(itemTotal > k1 && topIndex == 0)
            {
                ListBase.drawScrollbar(graphics, Pica.screenWidth - 11, 39, 10, Pica.screenHeight - 28 - 22, ((itemTotal + k1) - 2) * Pica.rowHeight, ListBase.bottomY, thumbOffset, state);
            } 
            else
            {
                ListBase.drawScrollbar(graphics, Pica.screenWidth - 11, 39, 10, Pica.screenHeight - 28 - 22, ((itemTotal + k1) - 2) * Pica.rowHeight, ((itemTotal + k1) - 2 - topIndex) * Pica.rowHeight, thumbOffset, state);
            }
            graphics.setColor(0);
            ListBase.drawArrows(graphics, Pica.screenWidth - 11, 28, Pica.screenHeight - 11);
        } 
        else
        {
            thumbOffset = 0;
            state = 0;
        }
    }

    public final void onRestore()
    {
        int i = ListBase.visibleRows;
        int k = 0;
        if(items().size() == 0)
        {
            return;
        }
        for(int j = 0; j < items().size(); j++)
        {
            LinkGroup linkgroup;
            if(!(linkgroup = (LinkGroup)items().elementAt(j)).expanded && k < topIndex)
            {
                k++;
            }
            else
            {
                if(i > 0 && k >= topIndex)
                {
                    if(cursor == k)
                    {
                        selected = (LinkGroup) items().elementAt(j);
                    }
                    i--;
                }
                if(linkgroup.expanded)
                {
                    int l = linkgroup.links.itemCount();
                    for(int i1 = 0; i1 < l; i1++)
                    {
                        if(k + i1 + 1 >= topIndex && i > 0)
                        {
                            if(cursor == k + i1 + 1)
                            {
                                selected = (LinkEntry) linkgroup.links.items().elementAt(i1);
                            }
                            i--;
                        }
                    }

                    k += l;
                }
                k++;
            }
        }
        itemTotal = k;
    }

    public final void detachCommands(MainCanvas fmain, int i)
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

    public final void attachCommands(MainCanvas fmain, int i)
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

    public final void updateCommands(MainCanvas fmain, int i, int j)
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

    public final int commandSlots()
    {
        int i = 0;
        if(selected instanceof LinkGroup)
        {
            if(((LinkGroup)selected).expanded)
            {
                i = expandedState;
            } 
            else
            {
                i = collapsedState;
            } 
        } 
        else if(selected instanceof LinkEntry)
        {
            i = selectedState;
        } 
        return i;
    }

    public final void handleCommand(Command command)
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
            Pica.navigator.back();
        } 
        else if(command == deleteCommand)
        {
            Pica.screenHistory.remember(6, ((Displayable) (Pica.display.getCurrent())));
            if(Pica.navigator.current.items.itemCount() > 0)
            {
                ListBase.showAlert(Pica.texts[35], Pica.texts[141], noCommand, returnCommand);
            } 
            else
            {
                ConnectionChecker.confirm(false);
            } 
        } 
        else if(command == clearCommand)
        {
            Pica.screenHistory.remember(8, ((Displayable) (Pica.display.getCurrent())));
            if(Pica.navigator.current.items.itemCount() > 0)
            {
                ListBase.showAlert(Pica.texts[35], Pica.texts[149], yesCommand, cancelCommand);
            } 
            else
            {
                ListBase.showAlert(Pica.texts[35], Pica.texts[150], yesCommand, cancelCommand);
            } 
        } 
        else if(command == noCommand)
        {
            ConnectionChecker.confirm(false);
        } 
        else if(command == returnCommand)
        {
            Pica.display.setCurrent(Pica.mainCanvas);
        } 
        else if(command == yesCommand)
        {
            ConnectionChecker.confirm(true);
        } 
        else if(command == cancelCommand)
        {
            Pica.display.setCurrent(Pica.mainCanvas);
        }
    }

    // Starts the scrolling timer for the selected entry when its caption is too wide to fit.
    public final void onRefresh()
    {
        int l = 0;
        for (int k = 0; k < items().size();k++)
        {
            Layout flayout = (Layout) items().elementAt(k);
            ++l;
            if (flayout instanceof LinkEntry)
            {
                LinkEntry linkentry = (LinkEntry) flayout;
                Pica.marqueeEntry = null;
                if (Pica.marqueeTimer != null)
                {
                    Pica.marqueeTimer.cancel();
                    Pica.marqueeTimer = null;
                }
                if (selected == linkentry && Pica.font.stringWidth(linkentry.caption) + Layout.indent >= Pica.screenWidth - 12 - MainCanvas.ellipsisWidth)
                {
                    Pica.marqueeEntry = linkentry;
                    Pica.marqueeEntry.textOffset = Layout.indent;
                    Pica.marqueeTimer = new Timer();
                    RefreshTask refreshtask = new RefreshTask();
                    Pica.marqueeTimer.schedule(refreshtask, 1000L, 200L);
                    return;
                }
                Pica.marqueeEntry = null;
            } else
            if (flayout instanceof LinkGroup)
            {
                LinkGroup linkgroup = (LinkGroup)flayout;
                for (int i1 = 0; i1 < linkgroup.links.itemCount(); i1++)
                {
                    LinkEntry linkentry1 = (LinkEntry)linkgroup.links.itemAt(i1);
                    Pica.marqueeEntry = null;
                    if (Pica.marqueeTimer != null)
                    {
                        Pica.marqueeTimer.cancel();
                        Pica.marqueeTimer = null;
                    }
                    if (selected == linkentry1 && Pica.font.stringWidth(linkentry1.caption) + Layout.indent >= Pica.screenWidth - 12 - MainCanvas.ellipsisWidth)
                    {
                        Pica.marqueeEntry = linkentry1;
                        Pica.marqueeEntry.textOffset = Layout.indent;
                        Pica.marqueeTimer = new Timer();
                        RefreshTask refreshtask1 = new RefreshTask();
                        Pica.marqueeTimer.schedule(refreshtask1, 1000L, 200L);
                        return;
                    }
                    Pica.marqueeEntry = null;
                }
            }
            if (l > ListBase.visibleRows)
            {
                return;
            }
        }
    }

    public final void onEnter()
    {
        int i = 0;
        for (int j = 0; j < items().size();j++)
        {
        	Object item = itemAt(j);
            if((item instanceof LinkGroup))
            {
            	((LinkGroup)item).expanded = false;
            }
        }
        cursor = i;
        topIndex = i;
    }

    public final void onExit()
    {
        for (int j = 0; j < items().size();j++)
        {
        	Object item = itemAt(j);
            if((item instanceof LinkGroup))
            {
            	((LinkGroup)item).expanded = true;
            }
        }
    }
}
