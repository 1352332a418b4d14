import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public final class ChatMessage extends MessageItem{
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
    }
    /**
     * Replaces each alias with the marker "<$%&@>:" plus the face digit, e.g. "hi :)" becomes "hi
     * <$%&@>:0". Faces 0..9 keep the marker 8 characters long. Skipping 7 resumes the scan at the
     * digit.
     */
    private static String escapeEmoticons(String markup){
        for (int i = 0; i < EmoticonPicker.faceAliases.length; i++)
        {
            int localIndex = 0;
            int length = EmoticonPicker.faceAliases[i].length();
            while (localIndex <= markup.length() - length)
            {
                String substr = markup.substring(localIndex, localIndex + length);
                if (substr.equals(EmoticonPicker.faceAliases[i]))
                {
                    markup = new StringBuffer().append(markup.substring(0, localIndex)).append("<$%&@>:").append(EmoticonPicker.faceIndex[i]).append(markup.substring(localIndex + length)).toString();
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
     * Byte elements are 14 px icons and stay as they are, as do empty strings. currentTextWidth
     * carries the pen x across elements, so text after an icon continues on the same line.
     */
    private void layoutLines(Vector lines){
        int x = marginLeft;
        int strWidth = 0;
        int rightAlignX = marginLeft + maxWidth;
        int currentTextWidth = x;
        int h = Pica.font.getHeight();
        Enumeration enumeration = lines.elements();
            Object currentObject = null;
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
                        if ((currentTextWidth + 14) >= rightAlignX)
                            currentTextWidth = x;
                        currentTextWidth += 14;
                    }else{
                        char[] ch = ((String)element).toCharArray();
                        Vector wrapped = new Vector();
                        wrapped.addElement(new StringBuffer(""));
                        // j keeps the x where this element's first line begins.
                        int j = currentTextWidth;
                        for (int k = 0; k < ch.length; k++)
                        {
                        if (ch[k] == '\n')
                        {
                            wrapped.addElement(new StringBuffer(""));
                        } else {
                            // After the first break, every continuation line starts at the left
                            // margin.
                            if (wrapped.size() != 1)
                                currentTextWidth = x;
                            int charWidth = Pica.font.charWidth(ch[k]);
                            StringBuffer currentLineBuffer = (StringBuffer)wrapped.lastElement();
                            int currentLineLength = currentLineBuffer.length();
                            strWidth = Pica.font.stringWidth(currentLineBuffer.toString());
                            if ((currentTextWidth + strWidth + charWidth) > rightAlignX)
                            {
                            // A letter that overflows pulls the trailing run of letters in the
                            // current line onto a new line, so words stay whole. If the line is
                            // all letters, the first line is moved to the margin when it did not
                            // start there; otherwise the word is split.
                            if (Pica.isLetter(ch[k])){
                            int wordStart = 0;
                            for (int l = currentLineLength - 1; l >= 0; l--){
                                    if (!Pica.isLetter(currentLineBuffer.charAt(l))){
                                        wrapped.addElement(new StringBuffer(""));
                                    ((StringBuffer)wrapped.lastElement()).append(currentLineBuffer.toString().substring(l + 1));
                                    ((StringBuffer)wrapped.lastElement()).append(ch[k]);
                                    currentLineBuffer.delete(l + 1, currentLineLength);
                                    wordStart = 1;
                                    break;
                                    }
                                }
                            if (wordStart == 0){
                                if ((wrapped.size() == 1) && (j != x)){
                                j = x;
                                currentTextWidth = x;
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
                    for (int k2 = 0; k2 < wrapped.size(); k2++)
                    {
                    }
                    // The next element continues right after the last line of this one.
                    if (wrapped.size() == 1)
                        currentTextWidth = (j + Pica.font.stringWidth(((StringBuffer)wrapped.lastElement()).toString()));
                    else
                        currentTextWidth = (x + Pica.font.stringWidth(((StringBuffer)wrapped.lastElement()).toString()));
                    }
                }
    }
    /**
     * Splits into alternating String, Byte, String, e.g. "a<$%&@>:3b" gives ["a", 3, "b"]. The
     * result always starts and ends with a String, possibly empty. A marker not followed by a
     * digit is skipped but kept as text.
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
                emoticonTypes.addElement(Integer.valueOf(markup.substring(i + 7, i + 7 + 1)));
                startIndices.addElement(new Integer(i));
                }
                catch (Exception e) {
                }
                i += 8;
            }
            else
                i++;
        }
        for (i = 0; i < startIndices.size(); i++)
        {
            int tokenStart = ((Integer)startIndices.elementAt(i)).intValue();
            emoticonPositions.addElement(markup.substring(currentPos, tokenStart));
            emoticonPositions.addElement(new Byte((byte)((Integer)emoticonTypes.elementAt(i)).intValue()));
            currentPos = tokenStart + 7 + 1;
        }
        emoticonPositions.addElement(markup.substring(currentPos));
        return emoticonPositions;
    }
    private String buildHeader(){
        String content=null;
        if (type ==1)
        {
            // Characters 11..15 of NetUtil.formatDateTime are taken as the time, so that format
            // must keep the time at that position. Type 1 is labelled as our own message; every
            // other type is labelled as the other party's.
            content = new StringBuffer().append("我(").append(NetUtil.formatDateTime(timestamp).substring(11, 16)).append("):\n").append(text).append("\n").toString();
        }
        else
        {
            content = new StringBuffer().append("对方(").append(NetUtil.formatDateTime(timestamp).substring(11, 16)).append("):\n").append(text).append("\n").toString();
        }
        return content;
    }
}
