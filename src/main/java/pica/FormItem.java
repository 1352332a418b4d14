/*
 * Models one form control drawn in a list view and edited through native screens: a text input, an
 * exclusive choice list or a link button, each set up by its own constructor. paint picks a
 * painter by type, and paintText and paintChoice share paintBox for the sunken frame, which for
 * choices also draws a drop-down button. activate reacts to selection: text and choice items show
 * a TextBox or List whose OK and Back commands come back to commandAction, which stores the edit
 * and shows nextScreen again. Checkboxes toggle in place and buttons open their link with their
 * group.
 */
package pica;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/*
 * Item types: 6 = text input, 7 = choice list, 8 = checkbox, 16 = button.
 */
public final class FormItem extends Item2 implements CommandListener
{
    private String label     = "";
    /**
     * Shown text; for text input it mirrors value and never exceeds maxLength, and it stays empty
     * for choices until OK is pressed.
     */
    private String text      = "";
    /**
     * Limit applied when the constructor takes the initial value, when the TextBox is built, and
     * again after each edit.
     */
    private int    maxLength;
    /**
     * TextField constraint flags, passed to the TextBox; the PASSWORD bit makes paintText mask the
     * text.
     */
    private int    constraints;
    /**
     * Pixel width of the input box, also used in the layout check that decides whether the field
     * fits beside its label.
     */
    public  int    fieldWidth;
    /**
     * Passed with link to Pica.openUrl when a button is activated.
     */
    public  byte   group;
    public  String key       = "";
    public  String value     = "";
    public  String link      = null;
      
    /**
     * Built anew on each activate of a text item and dropped again in commandAction.
     */
    private TextBox     textBox      = null;
    /**
     * Screen shown again after the TextBox or List is closed by either command.
     */
    private Displayable nextScreen   = null;
    private boolean     checked      = false;
    private List        list         = null;
    /**
     * choices, choiceValues and icons are indexed alike, so entry i of each describes the same
     * option.
     */
    private String[]    choices      = null;
    private String[]    choiceValues = null;
    private Image[]     icons        = null;
    /**
     * List selection saved when the list opens, so Back can restore it.
     */
    private int         shownChoice  = 0;
    
    public FormItem(String label, String key,  String value, int maxLength,  int constraints, 
                    int fieldWidth, byte group, Displayable nextScreen) 
    {
        this.label      = label;
        this.key        = key;  
        // Truncates an over-long initial value: maxLength 4 and "abcdef" give "abcd". A null value
        // leaves text and value empty.
        if ((value != null) && (value.length() > maxLength))
            this.text = value.substring(0, maxLength);
        else if (value != null)
            this.text   = value;  
        this.value      = text;   
        this.maxLength  = maxLength; 
        this.constraints= constraints;         
        this.nextScreen = nextScreen;
        this.fieldWidth      = fieldWidth;
        this.group       = group;
        
        type   = 6;
        super.width = ListView.contentWidth;
        height  = Pica.fontHeight+5;
        
        // Layout check: with a 40px label (w = 45), fieldWidth 100, screenWidth 176 and margin 10,
        // 145 does not exceed 166, so the field stays on the label's row; otherwise it moves
        // below.
        int w = Pica.font.stringWidth(label)+5;
        if ((w + this.fieldWidth) > Pica.screenWidth - ListView.margin) 
        {
            singleLine = false;
            align  = 2;             
        }    
    }
    
    public FormItem(String label, String key,  String value, String[] choices, Image[] icons, String[] choiceValues,
                    int fieldWidth, int height, byte group, Displayable nextScreen) 
    {
        this.label      = label;
        this.key        = key;  
        this.value      = value; 
        this.choices    = choices;
        this.icons      = icons;
        this.choiceValues = choiceValues;
        this.fieldWidth      = fieldWidth;
        this.nextScreen = nextScreen;  
        this.group       = group;
                               
        this.list = new List(this.label, Choice.EXCLUSIVE, this.choices,icons);
        list.addCommand(new Command(Pica.messages[0], Command.OK, 1));            
        list.addCommand(new Command(Pica.messages[1], Command.BACK, 0));
        list.setCommandListener(this);
        
        // Selects the last option whose value equals the given one; a null or unmatched value
        // selects index 0. A non-null value needs non-null choiceValues.
        int selected = 0;
        if (value != null) 
        {
            for (int i = 0; i < choiceValues.length; i++) 
            {
                if (value.equals(choiceValues[i])) 
                    selected = i;
               
            }
        }
        list.setSelectedIndex(selected, true); 
        
        type = 7;                
        super.width = ListView.contentWidth;
        // Height comes from the caller here, unlike the fixed font-based height of text items and
        // buttons.
        this.height = height;
               
        int w = Pica.font.stringWidth(label)+5;
        if ((w + this.fieldWidth) > Pica.screenWidth - ListView.margin) 
        {
            singleLine = false;
            align  = 2;             
        }
    } 
    
    /**
     * Defines a button object. Activating it opens the link it points to.
     */
    public FormItem(String label, String link, byte group) 
    {
        this.label   = label;
        
        type         = 16;
        // Sized to the label plus 4 pixels of padding; buttons skip the label and field layout
        // check.
        super.width  = Pica.font.stringWidth(label)+4;
        height   = Pica.fontHeight+5;
        
        this.group    = group;      
        this.link    = link;
    }
    
    public final void paint(Graphics g, int xDelta, int yDelta) 
    {
        // A type with no case here paints nothing.
        switch (type)
        {
            case 16:
                paintButton(g, xDelta, yDelta);
                break;
            case 8:
                paintCheckbox(g, xDelta, yDelta);
                break;
            case 6:
                paintText(g, xDelta, yDelta);
                break;
            case 7:
                paintChoice(g, xDelta, yDelta);
                break;                                                                   
        }
    }

    private void paintButton(Graphics g, int xDelta, int yDelta)
    {    
        int x = super.x - xDelta;
        // y is the item's bottom edge, so drawing anchors at BOTTOM and the top is y -
        // height.
        int y = super.y - yDelta + ListView.headerHeight;
        int top = y - height;        
           
        // Outline, light fill, dark left edge and two light lines along the bottom and right edges
        // give the raised button look.
        g.setColor(105, 105, 105);
        g.drawRect(x, top, super.width, height);
        
        g.setColor(250, 250, 250);
        g.fillRect(x, top+1, super.width-1, height-1);
                
        g.setColor(105, 105, 105);
        g.drawLine(x, top+1, x, top+height-1);  
        
        g.setColor(220, 220, 220);
        g.drawLine(x+1, top + height - 1, x + super.width - 1,top + height - 1);    
        g.drawLine(x+2, top + height - 2, x + super.width - 1,top + height - 2);
        g.drawLine(x+super.width - 1, top + height - 1,x+super.width - 1,top + 1);  
        g.drawLine(x+super.width - 2, top + height - 1,x+super.width - 2,top + 2);      
       
        g.setColor(0, 0, 0);
        g.drawString(label,x+2, y - 2, Graphics.BOTTOM | Graphics.LEFT);
        
        // The focus rectangle is shifted one pixel up and left of the frame.
        if (selected) 
        {
            g.setColor(0, 0, 205);
            g.drawRect(x-1, top-1, super.width, height);
        }
    }
    
    private void paintText(Graphics g, int xDelta, int yDelta) 
    {     
        int x = super.x - xDelta;
        int y = super.y - yDelta + ListView.headerHeight;
         
        g.setColor(0, 0, 0);
        g.drawString(label, x,y-2, Graphics.BOTTOM | Graphics.LEFT); 
        
        // Offset of the field from the label; an empty label adds no gap.
        int w = 0;
        if (label.length() == 0)
            w = 0;
        else 
            w = Pica.font.stringWidth(label)+5;                
                   
        // When the field does not fit beside the label it is drawn one row lower at the label's x,
        // otherwise to the right of the label.
        if (!singleLine) 
        {
           y += height;           
        } 
        else 
        {
           x += w;    
        }
         
        g.setColor(250,250,250);
        g.fillRect(x, y - height, fieldWidth, height);
            
        g.setColor(0,0,0);  
        // Clips so long text cannot spill past the field; the clip is reset to the full screen
        // afterwards because later drawing expects it.
        g.setClip(x, y-height, fieldWidth,height);  
        // Masks with one asterisk per character, so only the length shows.
        if ((constraints & TextField.PASSWORD) > 0)
        {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < text.length(); j++) 
            {
                sb.append('*');
            }
            g.drawString(sb.toString(), x + 2, y-2, Graphics.BOTTOM | Graphics.LEFT); 
        } 
        else
        {
            g.drawString(text, x + 2, y-2, Graphics.BOTTOM | Graphics.LEFT);     
        }
        g.setClip(0,0, Pica.screenWidth, Pica.screenHeight);   
        
        paintBox(g,x,y - height,fieldWidth,height);         
    }
    
    private void paintChoice(Graphics g, int xDelta, int yDelta) 
    {
        int x = super.x - xDelta;
        int y = super.y - yDelta + ListView.headerHeight;
        
        g.setColor(0,0,0);
        g.drawString(label, x, y - 2,Graphics.BOTTOM | Graphics.LEFT);
        
        int w = 0;
        if (label.length() == 0)
            w = 0;
        else 
            w = Pica.font.stringWidth(label)+5;      
                   
        if (!singleLine) 
        {
           y += height;   
        } 
        else 
        {
           x += w;
        }
        
        g.setColor(250,250,250);
        g.fillRect(x,y - height, fieldWidth, height);
        
        g.setColor(0,0,0);
        // Shows the list's current selection, which is the committed one because Back restores
        // shownChoice.
        g.drawString(choices[selectedIndex()].trim(), x + 2, y - 2,Graphics.BOTTOM | Graphics.LEFT);    
        
        paintBox(g,x,y - height,fieldWidth,height); 
                
        // Icons are indexed like choices and drawn at the field's top-left inside the box.
        if (icons != null) 
        {
            g.drawImage(icons[selectedIndex()], x + 2, y - height + 2,Graphics.LEFT | Graphics.TOP);
        }  
    }
     
    private void paintCheckbox(Graphics g, int xDelta, int yDelta)
   {
       int x = super.x - xDelta;
       int y = super.y - yDelta + ListView.headerHeight;  
       // Centres the 10px box on the row. For example, height 17 gives a top at y - 12.
       int h = y - height / 2 - 4;
       
       paintBox(g, x, h, 10, 10);
    
       // The check mark is drawn in grey, then in black one pixel to the left, for a shaded
       // stroke.
       if (checked)
       {
           g.setColor(105, 105, 105);
           g.drawLine(x + 3, h + 5,x + 5, h + 7);
           g.drawLine(x + 5, h + 7,x + 11, h+1);      
        
           g.setColor(0, 0, 0);
           g.drawLine(x + 2, h + 5,x + 4, h + 7);
           g.drawLine(x + 4, h + 7,x + 10, h+1);
        }

        g.setColor(0, 0, 0);
        // Label starts 2 pixels past the 10-pixel box.
        g.drawString(label, x + 12, y, Graphics.BOTTOM | Graphics.LEFT);
    }  

    /**
     * Draws a sunken frame: dark outline with light inner top and left lines.
     */
    private void paintBox(Graphics g, int x, int y, int w, int h)
    {  
        g.setColor(105, 105, 105);
        g.drawRect(x, y, w, h);
        
        g.setColor(220, 220, 220);
        g.drawLine(x + 1, y + 1, x + w-2, y+1);    
        g.drawLine(x + 1, y + 1,x + 1,y+h-2);  
       
        if (type == 7) 
        {                                                      
            // The drop-down button is a square of side h at the right end. For example, w = 80 and
            // h = 17 puts buttonX at x + 63.
            int buttonX = x + w - h;  
           
            g.setColor(250, 250, 250);
            g.fillRect(buttonX, y + 1, h-1, h-1);
           
            g.setColor(105, 105, 105);
            g.drawLine(buttonX,y+1, buttonX,y+h-1);
            
            g.setColor(220, 220, 220);
            g.drawLine(buttonX+1,y+h-1, x+w - 1,y+h - 1);    
            g.drawLine(buttonX+2,y+h-2, x+w - 1,y+h-2);
            g.drawLine(x+w - 1, y+h-1,x+w - 1,y+1);  
	        g.drawLine(x+w - 2, y+h-1,x+w - 2,y+2);      
            
            g.setColor(0,0,0);
            // Centres the arrow in the square: h = 17 gives arrowX = buttonX + 5 and arrowY = y + 7. The 8x4
            // clip shows only the part of arrowImage that starts arrowOffset pixels down.
            int arrowX = buttonX+(h-7)/2;
            int arrowY = y+(h-4)/2+1;
            g.setClip(arrowX,arrowY,8,4);
            g.drawImage(Pica.arrowIcon, arrowX, arrowY-Pica.arrowOffset, Graphics.LEFT | Graphics.TOP);
            g.setClip(0,0, Pica.screenWidth, Pica.screenHeight);        
        } 
         
        // Focus rectangle around the frame, shared by text fields, choices and checkboxes.
        if (selected)
        {
           g.setColor(0, 0, 205); 
           g.drawRect(x-1,y-1,w,h); 
        }
    }
    
    public final void activate() 
    {
        switch (type) 
        {
            case 6:
                // Seeds the editor with the current text; this item is the command listener, so OK
                // and Back come to commandAction.
                textBox = new TextBox(label, text, maxLength, constraints);
                textBox.addCommand(new Command(Pica.messages[0], Command.OK, 1));            
                textBox.addCommand(new Command(Pica.messages[1], Command.BACK, 0));
                textBox.setCommandListener(this);
                Pica.display.setCurrent(textBox);
                break;
                
            case 7:
                // Saved before the user can change the selection, so Back can undo it.
                shownChoice = list.getSelectedIndex();
                Pica.display.setCurrent(list);
                break;
                      
            case 8:
                // Toggles in place with no screen change.
                checked = !checked;    
                break;
               
            case 16:
            	try 
            	{
                    // Any exception from opening the link is swallowed, so activate never throws
                    // for a button.
                    Pica.openUrl(link, group);  //process the link
            	} 
            	catch (Exception e) 
            	{
            		// ignore
            	}
                break;                                                                                
        }
    }      
    
    public final void commandAction(Command c, Displayable d) 
    {
        // Compares String references, so this branch runs only when getLabel returns the same
        // object passed from Pica.messages[0] when the command was built. Any other command,
        // such as Back, keeps the old text and value, and puts back the choice shown before.
        if (c.getLabel() == Pica.messages[0])
        {
            if (type == 6) 
            {
                // Trims and clips the edit: maxLength 3 and " abcd " give "abc", which also
                // becomes value.
                text = textBox.getString().trim();
                if (text.length() > maxLength) 
                {
                    text = text.substring(0, maxLength);
                }
                value = text;
            }
            else if (type == 7)
            {
                // Takes the chosen option's label; value changes only when choiceValues exist,
                // otherwise it keeps its old content.
                text = list.getString(this.selectedIndex());
                if (choiceValues != null)
                { 
                    value = choiceValues[this.selectedIndex()];   
                }
            }                      
        }
        else if (type == 7)
        {
            list.setSelectedIndex(shownChoice, true);
        }
        // Returns to nextScreen after either command, and clears textBox so the next activation
        // builds a fresh one.
        Pica.display.setCurrent(nextScreen);
        textBox = null;
    }

    /**
     * Reads the live List selection; only choice items have a list.
     */
    private int selectedIndex()
    {
        return list.getSelectedIndex();
    }
}
