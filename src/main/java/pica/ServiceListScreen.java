/*
 * Lists the labelled actions of one service link and carries out the one picked. A selected row is
 * mapped through rowOfItem to an action. By the action's type it then either opens a web address,
 * at once or after a confirmation form, or asks before placing a call. The form's commands go to
 * formListener, which reads the action chosen at select time from selectedIndex; Back returns to
 * the tab canvas and each decline returns to this list.
 */
package pica;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public final class ServiceListScreen extends List
    implements CommandListener
{
	private Command selectCommand;
    private Command backCommand;
    /**
     * Action index chosen by the last select; the confirmation form acts on this value, so it must
     * be set before showConfirm.
     */
    private int selectedIndex;
    ServiceEntry entry;
    long openedTime;
    private Displayable listScreen;
    private ServiceListScreen selfRef;
    private Form confirmForm;
    private Command confirmCommand;
    private Command cancelCommand;
    private Command dialYesCommand;
    private Command dialNoCommand;
    private CommandListener formListener;
    /**
     * Maps a list row index to an index in entry.actions, since actions without a label get no
     * row.
     */
    private int[] rowOfItem;
 
    public ServiceListScreen(ServiceEntry serviceEntry, String name)
    {
        super(Pica.messages[42], List.IMPLICIT);
        selectedIndex = 0;
        entry = serviceEntry;
        initCommands();
        // With no actions, rowOfItem stays null and the list stays empty.
        if(entry.actions != null && entry.actions.length > 0)
        {
            addRows(serviceEntry);
        }
        openedTime = System.currentTimeMillis();
        listScreen = this;
        selfRef = this;
        confirmCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
        cancelCommand = new Command(Pica.messages[1], Command.BACK, 0);
        dialYesCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
        dialNoCommand = new Command(Pica.messages[1], Command.BACK, 0);
        // Handles the confirmation form's commands; any exception thrown inside it is swallowed.
        formListener = new CommandListener() {
        
        	private final ServiceListScreen owner;

    		{
    			owner = ServiceListScreen.this;
    		}
        	
			public final void commandAction(Command command, Displayable displayable)
			{
			    try
			    {
			        if(command == owner.confirmCommand)
			            {
			                // Confirming takes the address from the action's fourth column,
			                // inserts the user name, hands it to the platform and then ends the
			                // MIDlet. If the platform call throws, an error dialog shows the
			                // address instead and the MIDlet keeps running.
			                String url = owner.entry.actions[owner.selfRef.selectedIndex][3];
			                if(url.indexOf("MSNUSERNAME=") != -1)
			                {
			                    // Inserts the user name right after the 12-character marker
			                    // MSNUSERNAME= and keeps the rest, so MSNUSERNAME=&x=1 becomes
			                    // MSNUSERNAME=<name>&x=1. Text already after the marker stays
			                    // behind the name, and only the first marker is filled.
			                    url = url.substring(0, url.indexOf("MSNUSERNAME=") + 12) + Pica.loginScreen.userName + url.substring(url.indexOf("MSNUSERNAME=") + 12);
			                }
			                try
			                {
			                    Pica.getInstance().openPlatformUrl(url);
			                }
			                catch(Exception exception)
			                {
			                    Pica.showDialog(Pica.messages[35], Pica.messages[214] + url, Pica.display.getCurrent());
			                    return;
			                }
			                try
			                {
			                    Pica.getInstance().notifyDestroyed();
			                }
			                catch(Exception ze)
			                {
			                    return;
			                }
			            } else
			                if(command == owner.cancelCommand)
			                {
			                    Pica.display.setCurrent(owner.listScreen);
			                } else
			                    if(command == owner.dialYesCommand)
			                    {
			                        try
			                        {
			                            // The number comes from the action's fifth column. On
			                            // success the list is shown again; on failure an error
			                            // dialog returns to it.
			                            Pica.getInstance().callPhone(owner.entry.actions[owner.selfRef.selectedIndex][4]);
			                        }
			                        catch(Exception exception1)
			                        {
			                            Pica.showDialog(Pica.messages[35], Pica.messages[214] + owner.entry.actions[owner.selfRef.selectedIndex][4], owner.listScreen);
			                            return;
			                        }
			                        Pica.display.setCurrent(owner.listScreen);
			                    } else
			                        if(command == owner.dialNoCommand)
			                        {
			                            Pica.display.setCurrent(owner.listScreen);
			                        }
			    }
			    catch(Exception exception2)
			    {
			        return;
			    }
			}

        };
    }

    private void addRows(ServiceEntry linkEntry)
    {
        // Sized for all actions, though only the first size() slots are filled.
        rowOfItem = new int[linkEntry.actions.length];
        for(int i = 0; i < linkEntry.actions.length; i++)
        {
            // Actions without a label in column 2 get no row.
            if(linkEntry.actions[i][2] == null)
            {
                continue;
            }
	        String action = linkEntry.actions[0][1];


            // Rows are appended unless the first action is of type msg, is labelled
            // Pica.messages[206], and the second action's first column is null. The test reads
            // only the first two actions, so it admits or hides every labelled row alike.
            if(!action.equals("msg") || !linkEntry.actions[0][2].equals(Pica.messages[206]) || linkEntry.actions[1][0] != null)
            {
            	// size() before append is the index the new row will take. For example, with
            	// actions 0 and 2 labelled and action 1 not, rowOfItem becomes {0, 2, 0} and list
            	// row 1 maps to action 2.
            	rowOfItem[size()] = i;
            	append(linkEntry.actions[i][2], null);
            }
        }

    }

    private void initCommands()
    {
        selectCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
        backCommand = new Command(Pica.messages[1], Command.BACK, 0);
        addCommand(selectCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Commands arriving within 300 ms of construction are ignored, Back included.
        if(System.currentTimeMillis() - openedTime <= 300L)
        {
            return;
        }
        if(command == selectCommand || command == List.SELECT_COMMAND)
        {
            // Records the chosen action for formListener before any form is shown.
            selectedIndex = rowOfItem[getSelectedIndex()];
            if(entry.actions[selectedIndex][1].equals("wap"))
            {
                // Mode s opens the address at once without asking, then returns to the tab canvas.
                if(entry.mode != null && entry.mode.equals("s"))
                {
                    String url = entry.actions[selfRef.selectedIndex][3];
                    if(url.indexOf("MSNUSERNAME=") != -1)
                    {
                        url = url.substring(0, url.indexOf("MSNUSERNAME=") + 12) + Pica.loginScreen.userName + url.substring(url.indexOf("MSNUSERNAME=") + 12);
                    }
                    if(entry.params != null && entry.params.length() > 0)
                    {
                        // With non-empty params, the user name and password are appended as query
                        // text, with no separator added before username=.
                        url = url + "username=" + Pica.loginScreen.userName + "&password=" + Pica.loginScreen.password;
                    }
                    Pica.openUrl(url, (byte)-1);
                    Pica.display.setCurrent(Pica.tabCanvas);
                } else
                {
                    showConfirm(Pica.messages[197], confirmCommand, cancelCommand);
                }
            } else
                if(entry.actions[selectedIndex][1].equals("ivr"))
                {
                    String phone = entry.actions[selectedIndex][4];
                    // The confirmation text is Pica.messages[200] followed by the number and a
                    // question mark.
                    showConfirm((new StringBuffer()).append(Pica.messages[200]).append(phone).append(" ?").toString(), dialYesCommand, dialNoCommand);
                }
        } else
            if(command == backCommand)
            {
                Pica.display.setCurrent(Pica.tabCanvas);
            }
    }

    /**
     * Builds a fresh form titled Pica.messages[35] each time; an exception while filling it is
     * ignored and the form is shown anyway.
     */
    private void showConfirm(String text, Command confirm, Command cancel)
    {
        confirmForm = new Form(Pica.messages[35]);
        try
        {
            confirmForm.append(text);
            confirmForm.addCommand(confirm);
            confirmForm.addCommand(cancel);
            confirmForm.setCommandListener(formListener);
        }
        catch(Exception exception)
        {
        }
        Pica.display.setCurrent(confirmForm);
    }
}
