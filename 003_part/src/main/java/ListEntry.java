import javax.microedition.lcdui.Graphics;

/** An entry in a list. */
public final class ListEntry extends MessageItem {
   public boolean isFocused;

   public boolean isEnabled;

   public String key = null;

   public String title2 = null;

   public String subtitle2 = null;

   public String detail = null;

   public String extra = null;

   public String sortKey = null;

   public byte iconIndex;

   public byte style;

   public boolean marked = false;

   public int rank;

   public String label = "";

   /**
    * Starts unfocused and disabled; all other fields come from set.
    */
   public ListEntry(String _key, String _title, String _subtitle,
                    String _sortKey, String _detail, String _extra,
                    byte _iconIndex, byte _style) {
      isFocused = false;
      isEnabled = false;
      set(_key, _title, _subtitle, _sortKey, _detail, _extra, _iconIndex,
         _style);
   }

   public final void set(String _key, String _title, String _subtitle,
                         String _sortKey, String _detail, String _extra,
                         byte _iconIndex, byte _style) {
      try {
         key = _key;
         title2 = _title;
         subtitle2 = _subtitle;
         detail = _detail;
         sortKey = _sortKey;
         iconIndex = _iconIndex;
         style = _style;
         extra = _extra;
      } catch (Exception e) {
      }
   }

   /**
    * The row shows label, not title2. The text starts 14 + 5 pixels right of textLeft, past the
    * status icon.
    */
   public final void drawItem(Graphics g, int y) {
      MessageItem.drawStatusIcon(y, iconIndex, g, this);
      // Render text in list row
      final int x = MessageItem.textLeft + 14 + 5;
      g.drawString(label, x, y - Pica.fontHeight / 2, Pica.anchorFlags);
   }

   /**
    * Matches a String or another ListEntry by key alone, so key must be non-null.
    */
   public final boolean equals(Object _this) {
      if (_this == null) {
         return false;
      }
      if (_this instanceof String) {
         return key.equals((String) _this);
      }
      if (_this instanceof ListEntry) {
         return key.equals(((ListEntry) _this).key);
      }
      return false;
   }

   /**
    * Returns 0, meaning equal, when either sortKey is null.
    */
   public final int compareByHeader(ListEntry _other) {
      int i = 0;
      if (sortKey != null && _other.sortKey != null) {
         i = sortKey.compareTo(_other.sortKey);
      }
      return i;
   }
}
