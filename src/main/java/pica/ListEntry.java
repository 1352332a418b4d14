package pica;

import javax.microedition.lcdui.Graphics;

/** An entry in a list. */
public final class ListEntry extends IconDrawer {
   public boolean chatting;

   public boolean unread;

   public String key = null;

   public String type = null;

   public String show = null;

   public String detail = null;

   public String extra = null;

   public String sortKey = null;

   public byte iconIndex;

   public byte style;

   public boolean marked = false;

   public int scrollOffset;

   public String label = "";

   /** Roster name; shown instead of detail while iconIndex is 7 (offline) or 8 (blocked). */
   public String nickname = null;

   /** The untruncated row text (label is its shortened form); it scrolls at textX while this is Pica.blinkItem. */
   public String displayText = "";

   /**
    * Starts not chatting and with nothing unread; all other fields come from set.
    */
   public ListEntry(String _key, String _type, String _show,
                    String _sortKey, String _detail, String _extra,
                    byte _iconIndex, byte _style) {
      chatting = false;
      unread = false;
      set(_key, _type, _show, _sortKey, _detail, _extra, _iconIndex,
         _style);
   }

   /**
    * The same with the roster name, in the argument order the contact list and Notifier use:
    * key, type, show, nickname, sortKey, detail, extra, iconIndex, style.
    */
   public ListEntry(String _key, String _type, String _show,
                    String _nickname, String _sortKey, String _detail,
                    String _extra, byte _iconIndex, byte _style) {
      chatting = false;
      unread = false;
      set(_key, _type, _show, _nickname, _sortKey, _detail, _extra,
         _iconIndex, _style);
   }

   public final void set(String _key, String _type, String _show,
                         String _nickname, String _sortKey, String _detail,
                         String _extra, byte _iconIndex, byte _style) {
      set(_key, _type, _show, _sortKey, _detail, _extra, _iconIndex,
         _style);
      nickname = _nickname;
      displayText = (_iconIndex == 7 || _iconIndex == 8) ? _nickname : _detail;
   }

   public final void set(String _key, String _type, String _show,
                         String _sortKey, String _detail, String _extra,
                         byte _iconIndex, byte _style) {
      try {
         key = _key;
         type = _type;
         show = _show;
         detail = _detail;
         sortKey = _sortKey;
         iconIndex = _iconIndex;
         style = _style;
         extra = _extra;
      } catch (Exception e) {
      }
   }

   /**
    * The row shows label. The text starts at thirdSlotX, 24 + 5 pixels right of
    * iconSlotX, past the status icon. The scrolling row shows displayText at textX instead.
    */
   public final void drawItem(Graphics g, int y) {
      IconDrawer.drawIcon(y, iconIndex, g, this);
      // Render text in list row
      final int x = IconDrawer.thirdSlotX;
      if (this != Pica.blinkItem) {
         g.drawString(label, x, y - Pica.fontHeight / 2, Pica.anchorFlags);
         return;
      }
      g.setClip(x, y - Pica.fontHeight / 2, Pica.screenWidth - 12 - x, Pica.fontHeight);
      g.drawString(displayText, textX, y - Pica.fontHeight / 2, Pica.anchorFlags);
      g.setClip(0, 0, Pica.screenWidth, Pica.screenHeight);
   }

   /**
    * Matches a String or another ListEntry by key alone, so key must be non-null.
    */
   public final boolean equals(Object other) {
      if (other == null) {
         return false;
      }
      if (other instanceof String) {
         return key.equals((String) other);
      }
      if (other instanceof ListEntry) {
         return key.equals(((ListEntry) other).key);
      }
      return false;
   }

   /**
    * Returns 0, meaning equal, when either sortKey is null.
    */
   public final int compareBySortKey(ListEntry other) {
      int i = 0;
      if (sortKey != null && other.sortKey != null) {
         i = sortKey.compareTo(other.sortKey);
      }
      return i;
   }
}
