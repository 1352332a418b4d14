package pica;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class AlertForm extends Form implements CommandListener{
    private StringItem messageItem;
    private Command okCommand;
    private Displayable returnTarget;
    private ChoiceGroup optionBox;
    private static ChoiceGroup lastOptionBox;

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
        okCommand = new Command("确定", Command.SCREEN, 0);
        addCommand(okCommand);
        setCommandListener(this);
        try
        {
            append(messageItem);
            return;
        }
        catch (Exception e) { return; }
    }
    /**
     * The OK form with an image above the text; a null image is left out.
     */
    public AlertForm(String title, String text, Displayable returnTo, Image image)
    {
        this(title, text, returnTo);
        if (image != null)
            insert(0, new ImageItem(null, image, Item.LAYOUT_CENTER, null));
    }
    /**
     * A confirmation without commands of its own: text, then a check box labelled option (unticked)
     * and the question under it. Callers add the commands with attachCommand and read the box
     * with isOptionSelected.
     */
    public AlertForm(String title, String text, String option, String question)
    {
        this(title, text);
        optionBox = new ChoiceGroup(null, Choice.MULTIPLE);
        optionBox.append(option, null);
        lastOptionBox = optionBox;
        append(optionBox);
        append(new StringItem("", question));
    }
    /**
     * Whether the check box of the last form built with an option is ticked.
     */
    public static boolean isOptionSelected()
    {
        return lastOptionBox != null && lastOptionBox.isSelected(0);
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
