/*
 * A full-screen canvas that lets the user pick one of ten emoticons and appends its text code to
 * the TextBox it was opened from. The faces sit in a grid of seven columns: faces 0–6 fill the top
 * row and 7–9 the row below. selectedIndex holds the choice, and setSelection turns it into the
 * cursor's pixel position. keyPressed moves the choice with wrapping or inserts on FIRE, and
 * commandAction handles the Back and OK soft keys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import pica.*;

//表情选择器类
public final class EmoticonPicker extends Canvas implements CommandListener{
    private int selectedIndex;
    private Command backCommand=new Command("返回", Command.BACK, 0);
    private Command okCommand=new Command("确定", Command.SCREEN, 1);
    private int cursorX;
    private Displayable owner;
    private int cursorY;
    /**
     * Cell pitch is a seventh of the screen width, fixed at construction; the drawn boxes stay 18
     * px whatever the pitch.
     */
    private int cellSize=Pica.screenWidth/7;
    /**
     * faceNames and faceCodes run parallel: index j gives cell j's label, the code it inserts and
     * the j-th icon in the image strip.
     */
    public static String[] faceNames={"微笑","大笑","眨眼睛","惊讶","吐舌笑脸","热烈的笑脸","生气","困惑","尴尬","悲伤"};
    public static String[] faceCodes={":)",":D",";)",":-o",":P","(H)",":@",":S",":$",":("};
    /**
     * faceIndex[i] is the face number of faceAliases[i], so the two arrays must keep their 28
     * entries in step; for example ":-D" at index 5 maps to face 1.
     */
    public static String[] faceAliases={":)",":-)",":d",":D",":-d",":-D",";)",";-)",":o",":-o",":O",":-O",":p",":-p",":P",":-P","(h)","(H)",":@",":-@",":s",":-s",":S",":-S",":$",":-$",":(",":-("};
    public static int[] faceIndex={0,0,1,1,1,1,2,2,3,3,3,3,4,4,4,4,5,5,6,6,7,7,7,7,8,8,9,9};
    public EmoticonPicker(Displayable displayable){
        owner=displayable;
        setSelection(0);
    }
    public final void paint(Graphics g){//绘制窗口界面和定义窗口显示内容和风格
        addCommand(backCommand);
        addCommand(okCommand);
        setCommandListener(this);
        g.setColor(244, 247, 250);
        g.fillRoundRect(0, 0, Pica.screenWidth, Pica.screenHeight, 7, 7);
        g.setColor(214, 227, 237);
        g.fillRoundRect(3, 3, Pica.screenWidth - 6, Pica.screenHeight - 6, 4, 4);
        g.setColor(255, 255, 255);
        for (int j = 0; j < 10; j++)
        {
            // Face j goes in column j % 7 and row j / 7, so face 9 is column 2 of the second row.
            int cellX = j % 7 * cellSize + 3 ;
            int x = cellX + 2;
            int cellY = j / 7 * cellSize + 40;
            int y = cellY + 2;
            g.drawRect(cellX, cellY, 18, 18);
            int iconSize = Pica.emotionImage.getHeight();
            // emotionImage holds square icons side by side, so face j starts at x = j * height.
            Pica.drawClippedImage(g, x, y, Pica.emotionImage, j * iconSize, 0, iconSize, iconSize);
        }
        g.setColor(120, 146, 210);
        // Two frames, 1 and 2 px outside the 18 px box, mark the cell at the position setSelection
        // computed.
        g.drawRect(cursorX - 1, cursorY - 1, 20, 20);
        g.drawRect(cursorX - 2, cursorY - 2, 22, 22);
        g.setColor(0);
        g.drawString(faceNames[selectedIndex], 6, 10, Graphics.TOP | Graphics.LEFT);
    }

    public final void keyPressed(int keyCode)
    {
        int old = selectedIndex;
        // owner must be a TextBox, and the code is appended at its end if it fits.
        switch (getGameAction(keyCode))
        {
            case Canvas.FIRE:
                // The code is added only if the new length stays within getMaxSize; otherwise the
                // screen closes with the text unchanged.
                if (((TextBox)owner).size() + faceCodes[selectedIndex].length() <= ((TextBox)owner).getMaxSize())
                    ((TextBox)owner).insert(faceCodes[selectedIndex], ((TextBox)owner).size());
                Pica.display.setCurrent(owner);
                break;
            case Canvas.UP:
                // UP moves the second row up one row; on the top row only columns 0–2 wrap down to
                // 7–9, and columns 3–6 stay put.
                if (selectedIndex >= 7)
                {
                    selectedIndex -= 7;
                }
                else
                {
                    if (selectedIndex < 3)
                    selectedIndex += 7;
                }
                break;
            case Canvas.DOWN:
                // DOWN mirrors UP: columns 0–2 drop to the second row, the second row wraps back
                // up, and faces 3–6 stay put.
                if (selectedIndex < 3)
                {
                    selectedIndex += 7;
                }
                else
                {
                    if (selectedIndex > 6)
                    selectedIndex -= 7;
                }
                break;
            case Canvas.LEFT:
                // Face 7 is in column 0 of a three-face row, so it wraps to 9; the +6 rule for the
                // top row would give 13.
                if (selectedIndex == 7)
                {
                    selectedIndex = 9;
                }
                else
                {
                    if (selectedIndex % 7 == 0)
                    selectedIndex += 6;
                    else
                    selectedIndex--;
                }
                break;
            case Canvas.RIGHT:
                // 9 % 7 is 2, so the last face of the short row needs its own wrap to 7; on the
                // top row 6 wraps to 0.
                if (selectedIndex == 9)
                {
                    selectedIndex = 7;
                }
                else
                {
                    if (selectedIndex % 7 == 6)
                    selectedIndex -= 6;
                    else
                    selectedIndex++;
                }
                break;
        }
        if (selectedIndex != old)
        setSelection(selectedIndex);
        repaint();
    }

    private void setSelection(int index)
    {
        // Uses the same formula as the cell origin in paint, so the cursor frames line up with the
        // cells.
        cursorX = index % 7 * cellSize + 3;
        cursorY = index / 7 * cellSize + 40;
    }
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == backCommand)
        {
            Pica.display.setCurrent(owner);
            return;
        }else if (command == okCommand)
            {
                // Same length check and append as FIRE in keyPressed.
                if (((TextBox)owner).size() + faceCodes[selectedIndex].length() <= ((TextBox)owner).getMaxSize())
                    ((TextBox)owner).insert(faceCodes[selectedIndex], ((TextBox)owner).size());
                Pica.display.setCurrent(owner);
            }
    }
}
