package pica;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public final class ServiceListScreen extends List
    implements CommandListener
{
	private Command selectCommand;
    private Command backCommand;
    private int selectedIndex;
    LinkEntry entry;
    long openedTime;
    private Displayable listScreen;
    private ServiceListScreen selfRef;
    private Form confirmForm;
    private Command confirmCommand;
    private Command cancelCommand;
    private Command dialYesCommand;
    private Command dialNoCommand;
    private CommandListener formListener;
 
    public ServiceListScreen(LinkEntry linkentry, String s)
    {
        super(Pica.texts[42], 3);
        selectedIndex = 0;
        entry = linkentry;
        initCommands();
        if(entry.rows != null && entry.rows.length > 0)
        {
            addRows(linkentry);
        }
        openedTime = System.currentTimeMillis();
        listScreen = this;
        selfRef = this;
        confirmCommand = new Command(Pica.texts[0], 1, 1);
        cancelCommand = new Command(Pica.texts[1], 2, 0);
        dialYesCommand = new Command(Pica.texts[0], 1, 1);
        dialNoCommand = new Command(Pica.texts[1], 2, 0);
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
			                byte byte0 = 3;
			                String s = owner.entry.rows[owner.selfRef.selectedIndex][byte0];
			                if(s.indexOf("MSNUSERNAME=") != -1)
			                {
			                    s = s.substring(0, s.indexOf("MSNUSERNAME=") + 12) + Pica.account.userName + s.substring(s.indexOf("MSNUSERNAME=") + 12);
			                }
			                try
			                {
			                    Pica.getInstance().launch(s);
			                }
			                catch(Exception exception)
			                {
			                    Pica.showAlert(Pica.texts[35], Pica.texts[214] + s, Pica.display.getCurrent());
			                    return;
			                }
			                try
			                {
			                    ((MIDlet)Pica.getInstance()).notifyDestroyed();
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
			                            Pica.getInstance().launch(owner.entry.rows[owner.selfRef.selectedIndex][4]);
			                        }
			                        catch(Exception exception1)
			                        {
			                            Pica.showAlert(Pica.texts[35], Pica.texts[214] + owner.entry.rows[owner.selfRef.selectedIndex][4], owner.listScreen);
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

    private void addRows(LinkEntry linkEntry)
    {
        for(int i = 0; i < linkEntry.rows.length; i++)
        {
            if(linkEntry.rows[i][2] == null)
            {
                continue;
            }
            int j = 1;

	        String s = linkEntry.rows[0][j];


            if(!s.equals("msg") || !linkEntry.rows[0][2].equals(Pica.texts[206]) || linkEntry.rows[1][0] != null)
            {
            	((List) this).append(linkEntry.rows[i][2], null);
            }
        }

    }

    private void initCommands()
    {
        selectCommand = new Command(Pica.texts[0], 1, 1);
        backCommand = new Command(Pica.texts[1], 2, 0);
        ((Displayable) (this)).addCommand(selectCommand);
        ((Displayable) (this)).addCommand(backCommand);
        ((Displayable) (this)).setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if(System.currentTimeMillis() - openedTime <= 300L)
        {
            return;
        }
        if(command == selectCommand || command == List.SELECT_COMMAND)
        {
            selectedIndex = ((List) (this)).getSelectedIndex();
            if(entry.rows[selectedIndex][1].equals("wap"))
            {
                if(entry.mode != null && entry.mode.equals("s"))
                {
                    int i = 3;
                    String s = entry.rows[selfRef.selectedIndex][i];
                    if(s.indexOf("MSNUSERNAME=") != -1)
                    {
                        s = s.substring(0, s.indexOf("MSNUSERNAME=") + 12) + Pica.account.userName + s.substring(s.indexOf("MSNUSERNAME=") + 12);
                    }
                    if(entry.params != null && entry.params.length() > 0)
                    {
                        s = s + "username=" + Pica.account.userName + "&password=" + Pica.account.password;
                    }
                    Pica.openUrl(s, (byte)-1);
                    Pica.display.setCurrent(Pica.mainCanvas);
                } else
                {
                    showConfirm(Pica.texts[197], confirmCommand, cancelCommand);
                }
            } else
                if(entry.rows[selectedIndex][1].equals("ivr"))
                {
                    byte byte1 = 4;
                    String s1 = entry.rows[selectedIndex][byte1];
                    showConfirm((new StringBuffer()).append(Pica.texts[200]).append(s1).append(" ?").toString(), dialYesCommand, dialNoCommand);
                }
        } else
            if(command == backCommand)
            {
                Pica.display.setCurrent(Pica.mainCanvas);
            }
    }

    private void showConfirm(String s, Command command, Command command1)
    {
        confirmForm = new Form(Pica.texts[35]);
        try
        {
            confirmForm.append(s);
            ((Displayable) (confirmForm)).addCommand(command);
            ((Displayable) (confirmForm)).addCommand(command1);
            ((Displayable) (confirmForm)).setCommandListener(formListener);
        }
        catch(Exception exception)
        {
        }
        Pica.display.setCurrent(((Displayable) (confirmForm)));
    }
}
