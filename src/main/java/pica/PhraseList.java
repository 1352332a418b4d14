/*
 * A picker of ten fixed phrases for the screen it was opened from. Choosing a phrase adds it to
 * that screen's text and shows the screen again. Cancel shows the screen with its text unchanged.
 */
package pica;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public final class PhraseList extends List implements CommandListener{
    /**
     * The screen shown again after cancel or selection; selection needs it to be a TextBox.
     */
    private Displayable target;
    private String selectedPhrase;
    public Command cancelCommand;
    public PhraseList(Displayable displayable){
        // An IMPLICIT list, so choosing a phrase fires SELECT_COMMAND straight away.
        super("插入短语", List.IMPLICIT);
        target=displayable;
        append("请回电话。", null);
        append("正在开会，请稍后再打。", null);
        append("我现在不方便，稍后打给你。", null);
        append("你到哪了？", null);
        append("我现在出发。", null);
        append("我已到达。", null);
        append("老地方见。", null);
        append("我很快就到，请稍等一会儿。", null);
        append("你是谁啊?", null);
        append("再见！下次再聊！", null);
        cancelCommand=new Command("取消", Command.BACK, 0);
        addCommand(cancelCommand);
        setCommandListener(this);
    }
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == cancelCommand)
            Pica.display.setCurrent(target);
        else if (command == List.SELECT_COMMAND)
            {
            // target must be a TextBox; the phrase is appended at the end of its text if it fits.
            selectedPhrase=getString(getSelectedIndex());
            // A phrase that would overflow is dropped whole, not cut. For example, 10 characters
            // in a box of maximum 12 plus the 5-character "我已到达。" gives 15 > 12, so nothing is
            // inserted.
            if (((TextBox)target).size() + selectedPhrase.length() <= ((TextBox)target).getMaxSize())
                ((TextBox)target).insert(selectedPhrase, ((TextBox)target).size());
            Pica.display.setCurrent(target);
            }
    }
}
