package pica;

/**
 * A list of <code>ChatMessage</code> objects. When the chat list holds 15 or
 * more items, or free memory is low, the first item is released and removed
 * before a new item is added.
 */
public final class ItemCacheList extends ScrollableList {

	public ItemCacheList() {
		super();
		this.clearItems();
	}

	public final void put(ChatMessage item) {
		try {
			ChatMessage oldestItem;
			System.gc();
			long freeMem = Runtime.getRuntime().freeMemory();
			if((Pica.messageLog.size() >= 15) || (freeMem <= 1024 * 1)){
				oldestItem = (ChatMessage)Pica.messageLog.getItem(0);
				if (oldestItem != null) {
					release(oldestItem);
					oldestItem.type = -1;
					this.removeItem(oldestItem);
				}
			}
			synchronized(this)
			{
				this.addItem(item);
			}
		} catch(Exception ex) {
		}
	}

	public final void releaseItem(ChatMessage item) {
		release(item);
	}

	private static void release(ChatMessage chatMessage) {
		if (chatMessage.type == 0) {
			chatMessage.type = 2;
		}
	}

	public final ChatMessage get(int index) {
		return (ChatMessage) this.getItem(index);
	}
}
