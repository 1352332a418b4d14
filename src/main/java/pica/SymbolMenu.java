/*
 * Shows a list of ten fixed entries from Pica.messages. Choosing one inserts its text at the
 * cursor of the parent editor and returns to it, while Back returns without inserting. Both paths
 * clear Pica.symbolMenu, so a new menu must be built for the next use.
 */
package pica;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class SymbolMenu extends List implements CommandListener {

    private Displayable parent;
    private String selected;
    public Command backCommand;

    public SymbolMenu(Displayable parent) {

        super(Pica.messages[119], List.IMPLICIT);
        super.setFitPolicy(List.TEXT_WRAP_ON);

        this.parent = parent;

        this.append(Pica.messages[120], null);
        this.append(Pica.messages[121], null);
        this.append(Pica.messages[122], null);
        this.append(Pica.messages[123], null);
        this.append(Pica.messages[124], null);
        this.append(Pica.messages[125], null);
        this.append(Pica.messages[126], null);
        this.append(Pica.messages[127], null);
        this.append(Pica.messages[128], null);
        this.append(Pica.messages[167], null);
        backCommand = new Command(Pica.messages[1], Command.BACK, 0);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            Pica.display.setCurrent(parent);
            Pica.symbolMenu = null;
            return;
        }
        // An IMPLICIT list fires SELECT_COMMAND when an entry is chosen.
        if (c == List.SELECT_COMMAND) {
            // The parent must be a TextInputCanvas, or the cast fails. insertString drops
            // characters past the editor's maximum length.
            selected = getString(getSelectedIndex());
            ((TextInputCanvas) parent).insertString(selected);
            Pica.display.setCurrent(parent);
            Pica.symbolMenu = null;
        }
    }
}
