package pica;

import javax.microedition.lcdui.Graphics;

public final class Buddy extends MessageItem{
    /**
     * The name starts 5 px right of the text column, at x = 24.
     */
    private static int nameX=textLeft+5;
    public byte status;
    public boolean online=false;
    public String nickname="";
    public SortedContactList details=null;
    public Buddy(String nickname, byte status) throws Exception{
        this.nickname = nickname;
        this.status = status;
        details = new SortedContactList();
            }
    public final void drawEntry(Graphics g,int offsetY){
        // Shows the nickname followed by the number of entries in details.
        String text = new StringBuffer().append(nickname).append("  (").append(details.size()).append(")").toString();
        if (online == true){
            // Strip x=28 is the online icon and x=42 the offline one, both centred on offsetY.
            Pica.drawClippedImage(g, marginX, offsetY - 7, Pica.stateImage, 28, 0, 14, 14);
        } else
        {
            Pica.drawClippedImage(g, marginX, offsetY - 7, Pica.stateImage, 42, 0, 14, 14);
        }
        g.drawString(text, nameX, offsetY - Pica.fontHeight / 2, Pica.anchorFlags);
    }
    /**
     * A String matches on nickname alone; a Buddy must match both nickname and status.
     * Vector.contains and indexOf rely on this.
     */
    public final boolean equals(Object data){
        Buddy buddy=null;
        if (data == null) {
            return false;
            } else {
            if (data instanceof String){
                return nickname.equals((String) data);
                }else{
                    if ((data!=null) && (data instanceof Buddy))
                    {
                        buddy = (Buddy) data;
                        if ((nickname.equals(buddy.nickname)) && (status == buddy.status))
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
