/*
 * Shows a scrolling grid of emoticon icons on a canvas, with the label of the highlighted one
 * above the grid and a scrollbar when not all of them fit. Arrow keys move selected with
 * wrap-around, and the row methods also shift firstIndex so the selection stays in the visible
 * window that paint draws. FIRE or the select command inserts the chosen emoticon text into the
 * owner screen and shows it again. Grid geometry is computed once in static fields from the screen
 * size.
 */
package pica;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class EmoticonPicker extends Canvas implements CommandListener
{

    public EmoticonPicker(Displayable screen)
    {

        firstIndex = 0;
        thumbOffset = 0;
        backCommand = new Command(Pica.messages[85], Command.BACK, 0);
        selectCommand = new Command(Pica.messages[0], Command.SCREEN, 1);
        addCommand(backCommand);
        addCommand(selectCommand);
        setCommandListener(this);
        // owner must be a TextInputCanvas, because selecting casts it and would throw
        // ClassCastException otherwise.
        owner = screen;
        selected = 0;
    }

    protected final void paint(Graphics g)
    {
        g.setColor(244, 247, 250);
        g.setFont(Pica.font);
        g.fillRoundRect(0, 0, Pica.screenWidth, Pica.screenHeight, 7, 7);
        g.setColor(214, 227, 237);
        g.fillRoundRect(1, 1, Pica.screenWidth - 2, Pica.screenHeight - 2, 4, 4);
        int x = cellGap;
        // The first cell's row adds 30, so icons start at gridTop + 4 and the label sits at
        // gridTop - 21.
        int y = (gridTop - 22) - 4;
        g.setColor(0);
        g.drawString(labels[selected], x, y + 5, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        for(int k = firstIndex; k < emoticons.length && k < firstIndex + visibleCount; k++)
        {
            // firstIndex is always a multiple of columns, so a new row starts exactly when k
            // reaches a column boundary.
            if(k % columns == 0)
            {
                x = 4;
                y += 30;
            }
            g.setClip(x, y, 22, 22);
            // emotionImage is a horizontal strip with cell k at x = 22 * k, and the clip shows
            // only that 22x22 slice.
            g.drawImage(Pica.emotionImage, x - 22 * k, y, Graphics.TOP | Graphics.LEFT);
            // The full clip is restored so that the selection frame drawn around the cell is not
            // cut off.
            g.setClip(0, 0, Pica.screenWidth, Pica.screenHeight);
            if(k == selected)
            {
                g.setColor(120, 146, 210);
                // Two nested rectangles give a two-pixel frame just outside the 22x22 icon.
                g.drawRect(x - 2, y - 2, 25, 25);
                g.drawRect(x - 3, y - 3, 27, 27);
                g.setColor(0xffffff);
            }
            x += 22 + cellGap;
        }

        if(emoticons.length > visibleCount)
        {
            g.setColor(237, 240, 249);
            g.fillRect(Pica.screenWidth - 11, gridTop, 10, gridHeight);
            // The thumb is sized and placed in proportion. For example, with gridHeight 200,
            // visibleCount 12 and 25 emoticons, the height is 96, and firstIndex 8 puts it at
            // offset 65.
            thumbHeight = (gridHeight * visibleCount) / emoticons.length;
            thumbOffset = ((gridHeight * firstIndex) / emoticons.length) + 1;
            g.setColor(226, 233, 246);
            g.fillRect(Pica.screenWidth - 11, gridTop + thumbOffset, 10, thumbHeight);
            g.setColor(91, 104, 177);
            g.drawRect(Pica.screenWidth - 11, gridTop + thumbOffset, 10, thumbHeight);
            ListView.paintArrows(g, Pica.screenWidth - 11, 28, Pica.screenHeight - 11);
        } else
        {
            thumbOffset = 0;
            thumbHeight = 0;
        }
    }

    protected final void keyPressed(int key)
    {
        // Canvas UP and DOWN step a whole row, LEFT and RIGHT step a cell within the row. FIRE
        // inserts the selection.
        switch(getGameAction(key))
        {
        case Canvas.UP:
            previousRow();
            break;

        case Canvas.DOWN:
            nextRow();
            break;

        case Canvas.LEFT:
            previousCell();
            break;

        case Canvas.RIGHT:
            nextCell();
            break;

        case Canvas.FIRE:
            ((TextInputCanvas)owner).insertString(emoticons[selected]);
            Pica.display.setCurrent(owner);
            break;

        default:
            break;
        }
        // Repaints after every key, including unmapped ones and FIRE.
        repaint();
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Both commands return to owner and clear Pica.emoticonPicker. Select also inserts the
        // text first.
        if(command == backCommand)
        {
            Pica.display.setCurrent(owner);
            Pica.emoticonPicker = null;
            return;
        }
        if(command == selectCommand)
        {
            ((TextInputCanvas)owner).insertString(emoticons[selected]);
            Pica.display.setCurrent(owner);
            Pica.emoticonPicker = null;
            return;
        } else
        {
            return;
        }
    }

    private void previousRow()
    {
        // From the top row, this wraps to the same column in the last row. With 4 columns and 25
        // items, 0 goes to 24, but 1 goes to 25, which is out of range, so it is pulled back to
        // 21.
        if(selected < columns)
        {
            selected += columns * (emoticons.length / columns);
            if(selected >= emoticons.length)
                selected -= columns;
        } else
        {
            selected -= columns;
        }
        // Stepping up past the window scrolls one row. A wrap to the bottom shows the last full
        // window, for example 4*7 - 12 = 16.
        if(selected < firstIndex)
            firstIndex -= columns;
        else
        if(selected >= firstIndex + visibleCount)
            firstIndex = columns * ((emoticons.length - 1) / columns + 1) - visibleCount;
    }

    private void nextRow()
    {
        selected += columns;
        // Past the end, this wraps to the same column in the top row (23 + 4 = 27 becomes 3), and
        // the window is reset to the top.
        if(selected >= emoticons.length)
            selected %= columns;
        if(selected >= firstIndex + visibleCount)
            firstIndex += columns;
        else
        if(selected < firstIndex)
            firstIndex = 0;
    }

    private void previousCell()
    {
        // From column 0, this jumps to one past the row's end, or to length for a short last row,
        // before the decrement. With 4 columns, 20 ends at 23, and 24 stays at 24.
        if(selected % columns == 0)
            if(selected + columns > emoticons.length)
                selected = emoticons.length;
            else
                selected += columns;
        selected--;
    }

    private void nextCell()
    {
        // Past the row's last column, this wraps to the row's start. Past the final item of a
        // short row, it goes to that row's start: 24 to 25 to 24.
        selected++;
        if(selected % columns == 0)
            selected -= columns;
        else
        if(selected == emoticons.length)
            selected = columns * (emoticons.length / columns);
    }

    private static final int gridWidth = Pica.screenWidth - 11;
    private static final int gridHeight = Pica.screenHeight - ListView.headerHeight;
    /**
     * Each cell is budgeted 28 px, a 22 px icon plus spacing, within the width left of the
     * scrollbar.
     */
    private static final int columns = gridWidth / 28;
    private static final int cellGap;
    private static final int visibleCount;
    /**
     * thumbHeight is static and shared by all instances. Only paint sets it.
     */
    private static int thumbHeight = 0;
    private static int gridTop = ListView.headerHeight + 2;
    /**
     * labels runs parallel to emoticons, with 25 entries each, and paint draws labels[selected].
     */
    static String labels[] = {
        Pica.messages[75], Pica.messages[76], Pica.messages[77], Pica.messages[78], Pica.messages[79], Pica.messages[80], Pica.messages[81], Pica.messages[82], Pica.messages[83], Pica.messages[84],
        Pica.messages[175], Pica.messages[176], Pica.messages[177], Pica.messages[178], Pica.messages[179], Pica.messages[180], Pica.messages[181], Pica.messages[182], Pica.messages[183], Pica.messages[184],
        Pica.messages[185], Pica.messages[186], Pica.messages[187], Pica.messages[188], Pica.messages[193]
    };
    static String emoticons[] = {
        ":)", ":D", ";)", ":-o", ":P", "(H)", ":@", ":S", ":$", ":(", 
        ":'(", ":|", "(6)", "(A)", "(L)", "(U)", "(E)", "(K)", "(P)", "(C)", 
        "({)", "(})", "(Z)", "(X)", "8o|"
    };
    // accepted spellings; aliasIndex gives the matching entry in emoticons
    static String aliases[] = {
        ":)", ":-)", ":d", ":D", ":-d", ":-D", ";)", ";-)", ":o", ":-o", 
        ":O", ":-O", ":p", ":-p", ":P", ":-P", "(h)", "(H)", ":@", ":-@", 
        ":s", ":-s", ":S", ":-S", ":$", ":-$", ":(", ":-(", ":'(", ":|", 
        ":-|", "(6)", "(a)", "(A)", "(l)", "(L)", "(u)", "(U)", "(e)", "(E)", 
        "(k)", "(K)", "(p)", "(P)", "(c)", "(C)", "({)", "(})", "(z)", "(Z)", 
        "(x)", "(X)", "8o|"
    };
    /**
     * Each value sits at the same position as its spelling in aliases and indexes emoticons. For
     * example, ":-D" at position 5 maps to 1, which is ":D".
     */
    static int aliasIndex[] = {
        0, 0, 1, 1, 1, 1, 2, 2, 3, 3, 
        3, 3, 4, 4, 4, 4, 5, 5, 6, 6, 
        7, 7, 7, 7, 8, 8, 9, 9, 10, 11, 
        11, 12, 13, 13, 14, 14, 15, 15, 16, 16, 
        17, 17, 18, 18, 19, 19, 20, 21, 22, 22, 
        23, 23, 24
    };
    private int firstIndex;
    private int selected;
    private int thumbOffset;
    private Command backCommand;
    private Command selectCommand;
    private Displayable owner;

    static 
    {
        // The width left over after the icons is shared as the gap. With gridWidth 165 there are 5
        // columns and a gap of (165 - 110) / 5 = 11.
        cellGap = (gridWidth - 22 * columns) / columns;
        // Only whole 30 px rows count. With gridHeight 200 and 5 columns, that gives 6 * 5 = 30
        // cells.
        visibleCount = (gridHeight / 30) * columns;
    }
}
