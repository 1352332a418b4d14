package pica;

public final class SortedContactList extends ScrollableList{
    /**
     * Inserts in compareBySortKey order. An item already present by equals is ignored. An item
     * equal to the probed element goes in front of it.
     */
    public final void insertSorted(ListEntry item)
    {
        if (items.contains(item))
        return;
        int startIndex = 0;
        int binValue = 0;
        int endIndex = -1;
        binValue = items.size() - 1;
        if (binValue == -1)
        {
            items.addElement(item);
            return;
        }
        if (binValue == 0)
        {
            if (item.compareBySortKey((ListEntry)items.elementAt(binValue)) > 0)
            items.addElement(item);
            else
            items.insertElementAt(item, binValue);
            return;
        }
        endIndex = binValue;
        do
        {
            if (startIndex >= endIndex)
            return;
            // Shift binds looser than +, so this is (startIndex + endIndex) / 2.
            binValue = startIndex + endIndex >> 1;
        if (item.compareBySortKey((ListEntry)items.elementAt(binValue)) == 0){
            items.insertElementAt(item, binValue);
            return;
            }
            if (item.compareBySortKey((ListEntry)items.elementAt(binValue)) >= 0)
            startIndex = binValue + 1;
            else
            endIndex = binValue - 1;
        }
        while (endIndex - startIndex > 1);      
        // Once the range is down to two or fewer elements, the item is placed by comparing it with
        // both ends.
        if (item.compareBySortKey((ListEntry)items.elementAt(startIndex)) < 0)
        {
            items.insertElementAt(item, startIndex);
            return;
        }
        if (item.compareBySortKey((ListEntry)items.elementAt(endIndex)) > 0)
            items.insertElementAt(item, endIndex + 1);
        else
            items.insertElementAt(item, endIndex);
    }
}
