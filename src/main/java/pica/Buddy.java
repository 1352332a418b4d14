package pica;

import javax.microedition.lcdui.Graphics;

public final class Buddy extends MessageItem{
    /**
     * The name starts 5 px right of the text column, at x = 24.
     */
    private static int nameX=textLeft+5;
    public byte type;
    public boolean expanded=false;
    public String key="";
    public SortedContactList items=null;
    public Buddy(String key, byte type) throws Exception{
        this.key = key;
        this.type = type;
        items = new SortedContactList();
            }
    public final void drawEntry(Graphics g,int offsetY){
        // Shows the key followed by the number of entries in items.
        String text = new StringBuffer().append(key).append("  (").append(items.size()).append(")").toString();
        if (expanded == true){
            // Strip x=28 marks an expanded group and x=42 a collapsed one, both centred on offsetY.
            Pica.drawClippedImage(g, marginX, offsetY - 7, Pica.stateImage, 28, 0, 14, 14);
        } else
        {
            Pica.drawClippedImage(g, marginX, offsetY - 7, Pica.stateImage, 42, 0, 14, 14);
        }
        g.drawString(text, nameX, offsetY - Pica.fontHeight / 2, Pica.anchorFlags);
    }
    /**
     * A String matches on key alone; a Buddy must match both key and type.
     * Vector.contains and indexOf rely on this.
     */
    public final boolean equals(Object other){
        Buddy buddy=null;
        if (other == null) {
            return false;
            } else {
            if (other instanceof String){
                return key.equals((String) other);
                }else{
                    if ((other!=null) && (other instanceof Buddy))
                    {
                        buddy = (Buddy) other;
                        if ((key.equals(buddy.key)) && (type == buddy.type))
                        {
                        return true;
                        }else{
                            return false;
                        }
                    }else{
                    return false;
                         }
                }
        }
    }
}
