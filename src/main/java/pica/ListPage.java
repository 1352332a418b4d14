package pica;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Chat page: a list that scrolls by pixel offset (scrollOffset) over widgets laid out by
 * layoutItems, instead of paging by rows.
 */
public final class ListPage extends ListView {
    /**
     * Set once when the class loads; paint recomputes both from the current header height before
     * every draw.
     */
    public static int viewHeight = Pica.screenHeight - TabCanvas.baseOffset;
    public static int viewTop = TabCanvas.baseOffset;
    Command backCommand;
    Command openCommand;
    Command blockCommand;
    Command unblockCommand;
    Command confirmBlockCommand;
    Command cancelBlockCommand;
    Command confirmUnblockCommand;
    Command cancelUnblockCommand;

    public ListEntry session;
    private int state;
    private TabCanvas screen;
    Updater updater;
    
    public int scrollOffset;
    public int contentHeight;

    public ListPage(ListEntry contact) {
	super(Pica.screenHeight);
    	state = 0;
        scrollOffset=0;
        contentHeight=0;
    	session = contact;
        }

    public final void addCommands(TabCanvas parentScreen, int set) {
	screen = parentScreen;
	backCommand=new Command(Pica.messages[85], Command.BACK, 0);
	openCommand=new Command(Pica.messages[91], Command.SCREEN, 1);
	blockCommand=new Command(Pica.messages[55], Command.SCREEN, 2);
	unblockCommand=new Command(Pica.messages[56], Command.SCREEN, 2);
	
	confirmBlockCommand = new Command(Pica.messages[0],Command.SCREEN,1);
	cancelBlockCommand = new Command(Pica.messages[1],Command.BACK,0);
	confirmUnblockCommand = new Command(Pica.messages[0],Command.SCREEN,1);
	cancelUnblockCommand = new Command(Pica.messages[1],Command.BACK,0);

	parentScreen.addCommand(backCommand);
	parentScreen.addCommand(openCommand);

	// Only type 0 sessions get a block toggle: unblock when status is 8, block otherwise; other
	// types get neither.
	if (session.iconIndex != 8 && session.style == 0)
	    parentScreen.addCommand(blockCommand);
	else if (session.iconIndex == 8 && session.style == 0)
	    parentScreen.addCommand(unblockCommand);

	parentScreen.setCommandListener(parentScreen);
    }

    /**
     * Commands are nulled after removal, so addCommands must run again before onCommand can match
     * any of them.
     */
    public final void removeCommands(TabCanvas parentScreen, int set) {
	parentScreen.removeCommand(backCommand);
	parentScreen.removeCommand(openCommand);
	parentScreen.removeCommand(blockCommand);
	parentScreen.removeCommand(unblockCommand);
	
	backCommand=null;openCommand=null;blockCommand=null;unblockCommand=null;
	confirmBlockCommand=null;cancelBlockCommand=null;confirmUnblockCommand=null;cancelUnblockCommand=null;
    }

    /**
     * oldSet 1 swaps block for unblock; any other value swaps back.
     */
    public final void switchCommands(TabCanvas parentScreen, int oldSet, int newSet) {
	if (oldSet == 1) {
	    parentScreen.removeCommand(blockCommand);
	    parentScreen.addCommand(unblockCommand);
	    return;
	} else {
	    parentScreen.addCommand(blockCommand);
	    parentScreen.removeCommand(unblockCommand);
	    return;
	}
    }

    /**
     * 1 when the block command applies (type 0, status not 8), otherwise 2.
     */
    public final int commandSet() {
	int set = 0;
	if (session.iconIndex != 8 && session.style == 0)
	    set = 1;
	else
	    set = 2;
	return set;
    }

    public final void onCommand(Command command) {
	if (command == backCommand) {
	    // Cancel the refresh timer before leaving so it cannot fire against a list that is about
	    // to be cleared.
	    if (Pica.refreshTimer != null) {
		Pica.refreshTimer.cancel();
		Pica.refreshTimer = null;
		Pica.tabCanvas.tapArmed = false;

	    }
	    Pica.tabCanvas.selectTab(0);
	    Pica.display.setCurrent(Pica.tabCanvas);
	    // Pops the last page; the screens must hold at least one page and Pica.chatWindow must
	    // be set.
	    Pica.tabCanvas.screens.removeElementAt(Pica.tabCanvas.screens.size() - 1);
	    Pica.chatWindow.clear();
	    Pica.chatWindow = null;
	    if (session.unread)
		session.unread = false;
	} else if (command == openCommand) {
	    openItem();
	} else if (command == blockCommand) {
	    confirmBlock();
	} else if (command == unblockCommand) {
	    confirmUnblock(screen);
	}else if (command == confirmBlockCommand) {
		// If send throws, the wait screen is never shown and the current screen stays.
		try {
		    Pica.worker.modifyRosterItem(session.key, "block");
		    Pica.display.setCurrent(Pica.progressScreen);
		    Pica.progressScreen.startAnimation();
		} catch (Exception exception) {
		  return;
		}		    
		}
	    else if (command == cancelBlockCommand||command ==cancelUnblockCommand) {
		Pica.display.setCurrent(Pica.tabCanvas);
	    }
	    else if (command == confirmUnblockCommand) {
		try {
		    Pica.worker.modifyRosterItem(session.key, "unblock");
		    Pica.display.setCurrent(Pica.progressScreen);
		    Pica.progressScreen.startAnimation();
		} catch (Exception exception) {
		  return;
		}		    
	    
	}
    }
    /**
     * The header grows by one row while an updater exists; with a 30 px tab bar and a rowHeight of
     * 20 it is 50, and viewHeight is screenHeight - 50.
     */
    public final void paint(Graphics g) {
		if (updater != null)
		    TabCanvas.baseOffset = ListView.headerHeight
			    + Pica.rowHeight;
		else
		    TabCanvas.baseOffset = ListView.headerHeight;
		viewHeight = Pica.screenHeight - TabCanvas.baseOffset;
		viewTop = TabCanvas.baseOffset;
		// Reset, then set to the index of the first drawn widget whose visible flag is set.
		this.topIndex = -1;
		if (this.items == null || this.items.size() == 0) {
		    drawEmpty(g);
		    return;
		}
		for (int i = 0; i < this.items.size(); i++) {
		    Widget widget = (Widget) this.items.elementAt(i);
		    if (i == this.selectedIndex)
			widget.selected = true;
		    else
			widget.selected = false;
		    // A widget spans topY to topY + lineCount * lineStep; it is drawn when that span
		    // overlaps the view, whose lower edge is widened by lineStep.
		    if (widget.topY + widget.lineCount * widget.lineStep > this.scrollOffset
			    && widget.topY < this.scrollOffset + viewHeight
				    + widget.lineStep) {
			if (widget.visible)
			    this.topIndex = this.topIndex == -1 ? i
				    : this.topIndex;
			widget.paint(g, this.scrollOffset);
		    }
		}
		if (this.contentHeight > viewHeight) {
		    // Track leaves 11 px at each end for the arrows. Example: track 200, contentHeight
		    // 400, scrollOffset 100 and viewHeight 200 give thumb offset 50 and thumb length 100.
		    int height = Pica.screenHeight - viewTop - 22;
		    int thumbOffset = (height * this.scrollOffset) / this.contentHeight;
		    int thumbLength = (height * viewHeight) / this.contentHeight;
		    ListView.paintScrollbar(g, Pica.screenWidth - 11,
			    viewTop + 11, 10, Pica.screenHeight - viewTop - 22,
			    this.contentHeight, viewHeight, thumbOffset, thumbLength);
		    g.setColor(0);
		    ListView.paintArrows(g, Pica.screenWidth - 11, viewTop,
			    Pica.screenHeight - 11);
		}
	    
	}
    
    /**
     * Draws the empty-list text, centred on one line if it fits, otherwise wrapped.
     */
    private static void drawEmpty(Graphics g) 
    {
    	String text = Pica.messages[93];
    	if (Pica.font.stringWidth(text) <= Pica.screenWidth)
        {
    	    //绘制文字
            g.drawString(text, Pica.screenWidth / 2, viewTop + 10, Graphics.HCENTER
                    | Graphics.TOP);
        }
    	else
    	{
            char achar[] = text.toCharArray();
            int firstLineX = 2;
            g.setColor(0);
            int x = 2;
            int y = viewTop + 10;
            // Line step is the font height + 1, never less than 22 px.
            int lineHeight = Pica.font.getHeight() + 1 >= 22 ? Pica.font.getHeight() + 1
                    : 22;
            Vector lines = new Vector();
            lines.addElement(new StringBuffer(""));
            for (int index = 0; index < text.length(); index++)
                if (achar[index] == '\n')
                    lines.addElement(new StringBuffer(""));
                else
                {
                    // The first line starts at x 2; after a break the x becomes margin.
                    if (lines.size() != 1)
                        x = ListView.margin;
                    int charWidth = Pica.font.charWidth(achar[index]);
                    StringBuffer line;
                    int length = (line = (StringBuffer) lines.lastElement())
                            .length();
                    // Breaks once the line would pass screenWidth - 5.
                    if (x + Pica.font.stringWidth(line.toString()) + charWidth > Pica.screenWidth - 5)
                        if (Pica.isLetter(achar[index]))
                        {
                            // 单词不拆行：回退到上一个非单词字符处换行
                            boolean wrapped = false;
                            // Move the trailing word to a new line, breaking at the last non-word
                            // character, so words are not split.
                            for (int k1 = length - 1; k1 >= 0; k1--)
                                if (!Pica.isLetter(line.charAt(k1)))
                                {
                                    lines.addElement(new StringBuffer(""));
                                    ((StringBuffer) lines.lastElement())
                                            .append(line.toString().substring(k1 + 1));
                                    ((StringBuffer) lines.lastElement())
                                            .append(achar[index]);
                                    line.delete(k1, length);
                                    wrapped = true;
                                    break;
                                }
                            // No break point found: drop one line step on the first line, else
                            // start a new line with this character.
                            if (!wrapped)
                                if (lines.size() == 1 && firstLineX != ListView.margin)
                                {
                                    y += lineHeight;
                                    firstLineX = ListView.margin;
                                    x = ListView.margin;
                                    ((StringBuffer) lines.lastElement())
                                            .append(achar[index]);
                                }
                                else
                                {
                                    lines.addElement(new StringBuffer(""));
                                    ((StringBuffer) lines.lastElement())
                                            .append(achar[index]);
                                }
                        }
                        else
                        {
                            lines.addElement(new StringBuffer(""));
                            ((StringBuffer) lines.lastElement())
                                    .append(achar[index]);
                        }
                    else
                        ((StringBuffer) lines.lastElement())
                                .append(achar[index]);
                }

            // Every line is drawn at the final value of x.
            for (int k1 = 0; k1 < lines.size(); k1++)
            {
                g.drawString(((StringBuffer) lines.elementAt(k1)).toString(),
                        x, y, Graphics.LEFT | Graphics.TOP);
                y += lineHeight;
            }
    	}
    	
    	
    	
    }
    
    //计算各item的位置和总高度
    public final void layoutItems() {
        // Stacks widgets from spacing, each lineCount * lineStep tall. Example: two one-line
        // widgets with lineStep 16 give tops 3 and 19 and contentHeight 35. Must run after items
        // change and before paint or scrolling.
        int top = ListView.spacing;
        for (int j = 0; j < items.size(); j++) {
            Widget widget;
            widget = (Widget) items.elementAt(j);
            widget.baseX = ListView.margin;
            widget.topY = top;
            top += widget.lineCount * widget.lineStep;
        }
        contentHeight = top;
    }
    

    public final void selectPrevious() {
	 if (this.items == null)
         return;
     Widget widget = null;
     int start = 0;
     if ( this.items.size() == 0) {
         // Empty list: going up focuses the header ad row, which FIRE then opens.
         screen.tapArmed = true;
         this.selectedIndex = -1;
         return;
     }
     if (this.selectedIndex != -1)
     {
         widget = (Widget) this.items.elementAt(this.selectedIndex);
         // Selected widget's top is above the view: scroll 20 px and keep the selection.
         if (widget.topY < this.scrollOffset) {
             this.scrollOffset -= 20;
             return;
         }
     }
     if (this.selectedIndex == 0) {
         screen.tapArmed = true;
         return;
     }
     // Pre-decrement; the paths that scroll or find nothing add 1 back so the selection does not
     // move.
     start = this.selectedIndex == -1 ? 0 : --this.selectedIndex;
     for (int j = start; j >= 0; j--) {
         widget = (Widget) this.items.elementAt(j);
         if (widget.topY < this.scrollOffset) {
             this.scrollOffset -= 20;
             if (this.selectedIndex != -1)
                 this.selectedIndex++;
             return;
         }
         if (!isSelectable(widget))
             continue;
         this.selectedIndex = j;
         return;
     }
     if (this.selectedIndex != -1)
         this.selectedIndex++;  	
    }

    public final void selectNext() {
    	 if (this.items == null)
             return;
         Widget widget = null;
         int start = 0;
         if (this.items.size() == 0) {
             this.selectedIndex = -1;
             screen.tapArmed = false;
             return;
         }
         // At item 0 with the header ad row focused, the first down press only leaves that row.
         if (this.selectedIndex == 0 && screen.tapArmed) {
             screen.tapArmed = false;
             return;
         }
         if (this.selectedIndex != -1) 
         {
             widget = (Widget) this.items.elementAt(this.selectedIndex);
             // Selected widget's bottom is below the view: scroll 20 px and keep the selection.
             if (widget.topY + widget.lineCount * widget.lineStep > this.scrollOffset
                     + this.viewHeight) {
                 this.scrollOffset += 20;
                 return;
             }
         }
         if (this.selectedIndex == this.items.size() - 1)
             return;
         // Pre-increment; the paths that scroll or find nothing subtract 1 back.
         start = ++this.selectedIndex;
         for (int j = start; j < this.items.size(); j++) {
             widget = (Widget) this.items.elementAt(j);
             if (widget.topY + widget.lineCount * widget.lineStep > this.scrollOffset
                     + this.viewHeight) {
                 this.scrollOffset += 20;
                 this.selectedIndex--;
                 return;
             }
             if (!isSelectable(widget))
                 continue;
             this.selectedIndex = j;
             return;
         }
         this.selectedIndex--;
    }

    public final void pageUp() {
    	// Pages by viewHeight minus 20 px of overlap. At offset 0 the press focuses the header
    	// ad row and selects item 0.
    	if (scrollOffset - viewHeight > 0)
            scrollOffset = (scrollOffset - viewHeight) + 20;
        else if (scrollOffset == 0)
            screen.tapArmed = true;
        else
            scrollOffset = 0;
        // If no widget qualifies this is -1, and a selection above it becomes -1.
        int first = findFirstVisible();
        if (selectedIndex > first)
            selectedIndex = first;
        if (screen.tapArmed)
            selectedIndex = 0;
    }

    public final void pageDown() {
    	if (this.screen.tapArmed)
            this.screen.tapArmed = false;
        // Example: contentHeight 500, viewHeight 200: offset 0 goes to 180; from 180 it clamps to
        // 300. Short content clamps to 0.
        if (this.scrollOffset + this.viewHeight < this.contentHeight
                - this.viewHeight)
            this.scrollOffset = (this.scrollOffset + this.viewHeight)
                    - 20;
        else
            this.scrollOffset = this.contentHeight - this.viewHeight;
        if (this.scrollOffset <= 0) {
            this.scrollOffset = 0;
        }
        int first = findFirstVisible();
        if (this.selectedIndex < first)
            this.selectedIndex = first;
    }

    public final void activateSelected() {
	if (screen.tapArmed) {
	    try {
		// Any exception here is swallowed, including one from a null updater.
		updater.refresh();
		return;
	    } catch (Exception exception) {
		return;
	    }
	}
	if (items != null && items.size() != 0 && selectedIndex != -1) {
	    Widget widget = (Widget) items.elementAt(selectedIndex);
	    // Kind 1 opens the session; kind 2 hands off to the widget's activate, which opens its item.
	    if (widget.kind == 1) {
		openItem();
		return;
	    }
	    if (widget.kind == 2)
		widget.activate();
	    return;
	}
	openItem();
    }

    private void openItem() {
	// Status 7, status 8 and Pica.presence 9 each show a 3-second message instead of opening.
	if (session.iconIndex == 7) {
	    Pica.showInfoAlert(Pica.messages[8], 3000, Pica.tabCanvas);
	    return;
	} else if (session.iconIndex == 8) {
	    Pica.showInfoAlert(Pica.messages[9], 3000, Pica.tabCanvas);
	    return;
	} else if (Pica.presence == 9) {
	    Pica.showInfoAlert(Pica.messages[94], 3000, Pica.tabCanvas);
	    return;
	} else {
	    String title = new StringBuffer().append(Pica.messages[95])
		    .append(session.label).toString();
	    Pica.display.setCurrent(new ChatInputBox(title, session.key, null,
		    Pica.tabCanvas, session));
	    return;
	}
    }

    private void confirmBlock() {
	// The wait screen records the screen current before the alert replaces it. The block alert reports
	// to Pica.tabCanvas, the unblock alert to the canvas given to addCommands.
	Pica.progressScreen.setState(1, Pica.display.getCurrent());
	ListView.showForm(Pica.messages[35], Pica.messages[96], confirmBlockCommand, cancelBlockCommand);
    }

    private void confirmUnblock(TabCanvas parentScreen) {
	Pica.progressScreen.setState(2, Pica.display.getCurrent());
	showConfirm(
		Pica.messages[35],
		Pica.messages[97], confirmUnblockCommand, cancelUnblockCommand, parentScreen);
    }

    private static void showConfirm(String title,
	    String message, Command confirm, Command cancel,
	    TabCanvas parentScreen) 
    {
    	try 
    	{
    	    AlertForm alert = new AlertForm(title, message);
    	    alert.attachCommand(confirm);
    	    alert.attachCommand(cancel);
    	    alert.attachListener(parentScreen);
    	    Pica.display.setCurrent(alert);
    	    return;
    	} catch (Exception e) 
    	{
            return;
    	}
    }

    
    private static boolean isSelectable(Widget item) {
        // Kind 3 rows, the TextRow default, are never selectable.
        if (item.kind == 3)
            return false;
        else
            return true;
    }
    
    private int findFirstVisible() {
        int count = this.items.size();
        for (int j = 0; j < count; j++) {
            Widget widget = (Widget) this.items.elementAt(j);
            // Returns the first selectable widget whose top minus lineStep lies below scrollOffset,
            // or -1.
            if (widget.topY - widget.lineStep > this.scrollOffset
                    && isSelectable(widget))
                return j;
        }
        return -1;
    }

    /**
     * Lays the rows out and scrolls to the last one; content shorter than the view stays at 0.
     */
    public final void scrollToBottom() {
        layoutItems();
        scrollOffset = contentHeight - viewHeight;
        if (scrollOffset <= 0)
            scrollOffset = 0;
    }

    /**
     * Touch, on the scrollbar paint draws: in
     * the 11 px strip the arrows scroll 20 px, the track above or below the thumb pages, and the
     * press is where a drag starts (dragY); a tap on a selectable row selects it, and a tap on the
     * selected row activates it as FIRE does.
     */
    public final void pointerPress(int x, int y) {
        if (x >= Pica.screenWidth - 11) {
            if (contentHeight <= viewHeight)
                return;
            dragY = y;
            int height = Pica.screenHeight - viewTop - 22;
            int thumbY = viewTop + 11 + (height * scrollOffset) / contentHeight;
            if (y < viewTop + 11)
                scrollOffset -= 20;
            else if (y >= Pica.screenHeight - 11)
                scrollOffset += 20;
            else if (y < thumbY)
                pageUp();
            else if (y > thumbY + (height * viewHeight) / contentHeight)
                pageDown();
            if (scrollOffset > contentHeight - viewHeight)
                scrollOffset = contentHeight - viewHeight;
            if (scrollOffset < 0)
                scrollOffset = 0;
            return;
        }
        for (int j = 0; j < items.size(); j++) {
            Widget widget = (Widget) items.elementAt(j);
            int top = widget.topY + viewTop - scrollOffset;
            if (y >= top && y < top + widget.lineCount * widget.lineStep && isSelectable(widget)) {
                if (j == selectedIndex)
                    activateSelected();
                else
                    selectedIndex = j;
                return;
            }
        }
    }

    /**
     * A drag in the scrollbar strip moves the thumb with the finger from where it was pressed
     * (dragY), and the view by the same share of the content.
     */
    public final void pointerDrag(int x, int y) {
        if (contentHeight <= viewHeight)
            return;
        scrollOffset += ((y - dragY) * contentHeight) / (Pica.screenHeight - viewTop - 22);
        dragY = y;
        if (scrollOffset > contentHeight - viewHeight)
            scrollOffset = contentHeight - viewHeight;
        if (scrollOffset < 0)
            scrollOffset = 0;
    }

}
