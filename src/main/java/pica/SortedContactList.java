/*
 * Keeps the entries of items ordered by compareBySortKey, using a binary search to find where a
 * new entry goes.
 */
package pica;

public final class SortedContactList extends ScrollableList{
    /**
     * Inserts in compareBySortKey order. An item already present by equals is ignored. An item
     * equal to the probed element goes in front of it.
     */
    public final void insertSorted(ListEntry item)
    {
        // Duplicates by equals are dropped before any comparison.
        if (items.contains(item))
        return;
        int startIndex = 0;
        int middle = 0;
        int endIndex = -1;
        middle = items.size() - 1;
        if (middle == -1)
        {
            items.addElement(item);
            return;
        }
        // With one element, a strictly greater item goes after it, and any other item goes before
        // it.
        if (middle == 0)
        {
            if (item.compareBySortKey((ListEntry)items.elementAt(middle)) > 0)
            items.addElement(item);
            else
            items.insertElementAt(item, middle);
            return;
        }
        endIndex = middle;
        do
        {
            if (startIndex >= endIndex)
            return;
            // Here >> binds looser than +, so this is (startIndex + endIndex) / 2.
            middle = startIndex + endIndex >> 1;
        if (item.compareBySortKey((ListEntry)items.elementAt(middle)) == 0){
            items.insertElementAt(item, middle);
            return;
            }
            if (item.compareBySortKey((ListEntry)items.elementAt(middle)) >= 0)
            startIndex = middle + 1;
            else
            endIndex = middle - 1;
        }
        while (endIndex - startIndex > 1);      
        // The loop stops with at most two candidates left. For keys [10,20,30], inserting 25
        // probes 20, moves startIndex to 2, then goes in front of 30 at index 2.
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
