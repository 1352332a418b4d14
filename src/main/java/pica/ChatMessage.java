package pica;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One chat message: the message row of the chat page (ListPage), on the chat row base Widget.
 */
public final class ChatMessage extends Widget{
    public Vector lines=null;
    public int lineTop=20;
    public byte type;
    public int marginLeft=5;
    public Date timestamp;
    public String sender;
    public String text;
    /**
     * Wrap width is the screen width less 17 px, fixed when the message is created.
     */
    public int maxWidth=Pica.screenWidth-12-5;
    public ChatMessage(String sender, String message, byte type){
        this.sender = (sender == null) ?  "" : sender;
        // Only the message body is escaped; the sender label and time in the header are never
        // turned into emoticons.
        text = (message == null) ? "" : escapeEmoticons(message);
        this.type = type;
        timestamp = new Date();

        lines = parseEmoticons(buildHeader());
        layoutLines(lines);
        // Kind 1 rows open the compose screen on FIRE; the row is lineCount lines of lineStep pixels.
        kind = 1;
        lineStep = rowHeight;
        width = maxWidth;
        lineCount = paintLines(null, 0);
    }
    /**
     * The 4th argument is the extra text of the event (Notifier and ChatInputBox pass it);
     * nothing reads it.
     */
    public ChatMessage(String sender, String message, byte type, String extra){
        this(sender, message, type);
    }
    /**
     * Replaces each alias with the marker "<$%&@>:" plus the face index in two digits, e.g. "hi :)"
     * becomes "hi <$%&@>:00". Faces 0..24 keep the marker 9 characters long. Skipping 7 resumes
     * the scan at the digits.
     */
    private static String escapeEmoticons(String markup){
        for (int i = 0; i < EmoticonPicker.aliases.length; i++)
        {
            int localIndex = 0;
            int length = EmoticonPicker.aliases[i].length();
            while (localIndex <= markup.length() - length)
            {
                String substr = markup.substring(localIndex, localIndex + length);
                if (substr.equals(EmoticonPicker.aliases[i]))
                {
                    markup = new StringBuffer().append(markup.substring(0, localIndex)).append("<$%&@>:").append(EmoticonPicker.aliasIndex[i] < 10 ? "0" : "").append(EmoticonPicker.aliasIndex[i]).append(markup.substring(localIndex + length)).toString();
                    localIndex += 7;
                }
                else
                    localIndex++;
            }
        }
        return markup;
    }
    /**
     * Replaces each String element in place with a Vector of StringBuffers, one per screen line.
     * Byte elements are 22 px icons and stay as they are, as do empty strings. penX
     * carries the pen x across elements, so text after an icon continues on the same line.
     */
    private void layoutLines(Vector lines){
        int x = marginLeft;
        int strWidth = 0;
        int rightAlignX = marginLeft + maxWidth;
        int penX = x;
        Enumeration enumeration = lines.elements();
            Object element = null;
                for (int i = 0; i < lines.size(); i++)
                {
                    element = enumeration.nextElement();
                    if (element.equals(""))
                    {
                        continue;
                    }
                    else if ((element instanceof Byte))
                    {
                        // An icon that would reach the right edge starts a new line at the margin.
                        if ((penX + 22) >= rightAlignX)
                            penX = x;
                        penX += 22;
                    }else{
                        char[] ch = ((String)element).toCharArray();
                        Vector wrapped = new Vector();
                        wrapped.addElement(new StringBuffer(""));
                        // lineStartX keeps the x where this element's first line begins.
                        int lineStartX = penX;
                        for (int k = 0; k < ch.length; k++)
                        {
                        if (ch[k] == '\n')
                        {
                            wrapped.addElement(new StringBuffer(""));
                        } else {
                            // After the first break, every continuation line starts at the left
                            // margin.
                            if (wrapped.size() != 1)
                                penX = x;
                            int charWidth = Pica.font.charWidth(ch[k]);
                            StringBuffer currentLineBuffer = (StringBuffer)wrapped.lastElement();
                            int currentLineLength = currentLineBuffer.length();
                            strWidth = Pica.font.stringWidth(currentLineBuffer.toString());
                            if ((penX + strWidth + charWidth) > rightAlignX)
                            {
                            // A letter that overflows pulls the trailing run of letters in the
                            // current line onto a new line, so words stay whole. If the line is
                            // all letters, the first line is moved to the margin when it did not
                            // start there; otherwise the word is split.
                            if (Pica.isLetter(ch[k])){
                            int wordMoved = 0;
                            for (int l = currentLineLength - 1; l >= 0; l--){
                                    if (!Pica.isLetter(currentLineBuffer.charAt(l))){
                                        wrapped.addElement(new StringBuffer(""));
                                    ((StringBuffer)wrapped.lastElement()).append(currentLineBuffer.toString().substring(l + 1));
                                    ((StringBuffer)wrapped.lastElement()).append(ch[k]);
                                    currentLineBuffer.delete(l + 1, currentLineLength);
                                    wordMoved = 1;
                                    break;
                                    }
                                }
                            if (wordMoved == 0){
                                if ((wrapped.size() == 1) && (lineStartX != x)){
                                lineStartX = x;
                                penX = x;
                                ((StringBuffer)wrapped.lastElement()).append(ch[k]);
                                }else{
                                wrapped.addElement(new StringBuffer(""));
                                ((StringBuffer)wrapped.lastElement()).append(ch[k]);
                                }
                            }
                            }
                            else{
                            wrapped.addElement(new StringBuffer(""));
                            ((StringBuffer)wrapped.lastElement()).append(ch[k]);
                            }
                            }
                            else
                                ((StringBuffer)wrapped.lastElement()).append(ch[k]);
                        }
                    }
                    lines.setElementAt(wrapped, i);
                    // The next element continues right after the last line of this one.
                    if (wrapped.size() == 1)
                        penX = (lineStartX + Pica.font.stringWidth(((StringBuffer)wrapped.lastElement()).toString()));
                    else
                        penX = (x + Pica.font.stringWidth(((StringBuffer)wrapped.lastElement()).toString()));
                    }
                }
    }
    /**
     * Splits into alternating String, Byte, String, e.g. "a<$%&@>:03b" gives ["a", 3, "b"]. The
     * result always starts and ends with a String, possibly empty. A marker not followed by two
     * digits is skipped but kept as text.
     */
    private static Vector parseEmoticons(String markup){
        Vector emoticonPositions = new Vector();
        Vector emoticonTypes = new Vector();
        Vector startIndices = new Vector();
        int i = 0;
        int currentPos = 0;
        while (i <= markup.length() - 7){
            int currentToken = i;
            String substr = markup.substring(currentToken, currentToken + 7);
            if (substr.equals("<$%&@>:"))
            {
                try{
                emoticonTypes.addElement(Integer.valueOf(markup.substring(i + 7, i + 7 + 2)));
                startIndices.addElement(new Integer(i));
                }
                catch (Exception e) {
                }
                i += 9;
            }
            else
                i++;
        }
        for (i = 0; i < startIndices.size(); i++)
        {
            int tokenStart = ((Integer)startIndices.elementAt(i)).intValue();
            emoticonPositions.addElement(markup.substring(currentPos, tokenStart));
            emoticonPositions.addElement(new Byte((byte)((Integer)emoticonTypes.elementAt(i)).intValue()));
            currentPos = tokenStart + 7 + 2;
        }
        emoticonPositions.addElement(markup.substring(currentPos));
        return emoticonPositions;
    }
    private String buildHeader(){
        String content=null;
        if (type ==1)
        {
            // Characters 11..15 of HttpUtil.formatDate are taken as the time, so that format
            // must keep the time at that position. Type 1 is labelled as our own message; every
            // other type is labelled as the other party's.
            content = new StringBuffer().append("我(").append(utils.HttpUtil.formatDate(timestamp).substring(11, 16)).append("):\n").append(text).append("\n").toString();
        }
        else
        {
            content = new StringBuffer().append("对方(").append(utils.HttpUtil.formatDate(timestamp).substring(11, 16)).append("):\n").append(text).append("\n").toString();
        }
        return content;
    }

    /**
     * Draws the row inside the chat view; a selected row gets a light background.
     */
    public final void paint(Graphics g, int offset){
        g.setClip(0, ListPage.viewTop, Pica.screenWidth, ListPage.viewHeight);
        if (selected)
        {
            g.setColor(226, 233, 246);
            g.fillRect(baseX, topY + ListPage.viewTop - offset, width, lineCount * lineStep);
        }
        g.setColor(0);
        g.setFont(Pica.font);
        paintLines(g, offset);
        g.setClip(0, 0, Pica.screenWidth, Pica.screenHeight);
    }
    /**
     * Walks the wrapped lines from the row top as MessageCanvas draws a message, one line per
     * lineStep pixels, and returns the number of lines. A null Graphics only counts them.
     */
    private int paintLines(Graphics g, int offset){
        int left = marginLeft;
        int right = marginLeft + maxWidth;
        int lineHeight = lineStep;
        int top = topY + ListPage.viewTop - offset;
        int startTop = top;
        int x = left;
        Object element = null;
        for (int j = 0; j < lines.size(); j++)
        {
            if ((element = lines.elementAt(j)).equals(""))
                continue;
            if (element instanceof Byte)
            {
                // An icon that would reach the right edge goes to a new line.
                if (x + 22 >= right)
                {
                    x = left;
                    top += lineHeight;
                }
                if (g != null)
                    Pica.drawClippedImage(g, x, top, Pica.emotionImage, ((Byte)element).byteValue() * 22, 0, 22, 22);
                x += 22;
            }
            else
            {
                // Each StringBuffer is one line; the first moves down if it does not fit after x.
                Vector segments = (Vector)element;
                int lineX = x;
                int lineTop = top;
                for (int k = 0; k < segments.size(); k++)
                {
                    String line = ((StringBuffer)segments.elementAt(k)).toString();
                    if (k == 0)
                    {
                        if (lineX + Pica.font.stringWidth(line) > right)
                        {
                            lineTop += lineHeight;
                            x = lineX = left;
                        }
                        else if (segments.size() != 1)
                        {
                            if (g != null)
                                g.drawString(line, lineX, lineTop, Graphics.TOP | Graphics.LEFT);
                            x = lineX = left;
                            lineTop += lineHeight;
                            continue;
                        }
                        if (g != null)
                            g.drawString(line, lineX, lineTop, Graphics.TOP | Graphics.LEFT);
                    }
                    else if (g != null)
                        g.drawString(line, x, lineTop, Graphics.TOP | Graphics.LEFT);
                    lineTop += lineHeight;
                }
                // The next element continues after the last line.
                if (segments.size() == 1)
                    x = lineX + Pica.font.stringWidth(((StringBuffer)segments.lastElement()).toString());
                else
                    x = left + Pica.font.stringWidth(((StringBuffer)segments.lastElement()).toString());
                top = lineTop - lineHeight;
            }
        }
        top += lineHeight;
        return (top - startTop) / lineHeight;
    }
}
