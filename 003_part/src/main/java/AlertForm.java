import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class AlertForm extends Form implements CommandListener{
    private StringItem messageItem;
    private Command okCommand;
    private Displayable returnTarget;

    /**
     * This form has no command of its own; attachCommand and attachListener give it a way out.
     */
    public AlertForm(String title, String text){
        super(title);
        try{
            messageItem = new StringItem("" ,text);
            append(messageItem);
        } catch (Exception e) {return;}
    }
    public AlertForm(String title, String text, Displayable returnTo)
    {
        super(title);
        returnTarget = returnTo;
        messageItem = new StringItem("", text);
        okCommand = new Command("确定", 1, 0);
        addCommand(okCommand);
        setCommandListener(this);
        try
        {
            append(messageItem);
            return;
        }
        catch (Exception e) { return; }
    }
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == okCommand)
            Pica.display.setCurrent(returnTarget);
    }
    public final void attachCommand(Command cmd){
        addCommand(cmd);
    }
    /**
     * Replaces this form's own listener, so OK no longer returns to returnTarget.
     */
    public final void attachListener(CommandListener listener){
        setCommandListener(listener);
    }
}
