/*
 * A ListView whose rows stay ordered by ListEntry.compareBySortKey, where a positive result places
 * the new entry after the one it is compared with. insertSorted skips entries already present,
 * appends to an empty list and otherwise narrows a binary search until at most two candidates
 * remain. removeEntry drops a service entry and, once the list is empty, removes its group and
 * returns tab 1 to Pica.serviceList.
 */
package pica;

public final class SortedItemList extends ListView {
    /* 构造函数 */
    public SortedItemList() {
        // Passing the full screen height recomputes the static visibleRows shared by every
        // ListView.
        super(Pica.screenHeight);
    }

    /* 按排序添加项 */
    public final void insertSorted(ListEntry item) {
        /* 检查项是否已存在 */
        if (getItems().contains(item)) return;
        // Shift binds looser than +, so mid is (first + last) / 2; inserting d into [a, c, e], mid
        // 1 holds c, first becomes 2, d sorts before e and goes in at index 2.
        int last = 0;
        int first = 0;
        /* 计算最后项索引 */
        last = this.items.size() - 1;
        /* 如果列表为空 */
        if (last == -1) {
            /* 直接添加项 */
            this.items.addElement(item);
            return;
        } else if (last == 0) {
            /* 如果列表只有一项 */
            if (item.compareBySortKey((ListEntry) this.items.elementAt(last)) > 0) {
                /* 添加到列表末尾 */
                this.items.addElement(item);
            } else {
                /* 添加到列表开头 */
                this.items.insertElementAt(item, last);
            }
            return;
        } else {
            /* 使用二分查找 */
            while (first < last) {
                /* 计算中间索引 */
                int mid = first + last >> 1;
                /* 如果项完全匹配 */
                if (item.compareBySortKey((ListEntry) this.items.elementAt(mid)) == 0) {
                    /* 在指定位置插入项 */
                    this.items.insertElementAt(item, mid);
                    return;
                } else if (item.compareBySortKey((ListEntry) this.items.elementAt(mid)) >= 0) {
                    /* 搜索后半部分 */
                    first = mid + 1;
                } else {
                    /* 搜索前半部分 */
                    last = mid - 1;
                }
                /* 如果范围足够小 */
                if (last - first <= 1) {
                    /* 只需要检查极端项 */
                    if (item.compareBySortKey((ListEntry) this.items.elementAt(first)) < 0) {
                        /* 在第一项之前插入 */
                        this.items.insertElementAt(item, first);
                        return;
                    } else if (item.compareBySortKey((ListEntry) this.items.elementAt(last)) <= 0) {
                        /* 在最后一项之前插入 */
                        this.items.insertElementAt(item, last);
                        return;
                    } else {
                        /* 在最后一项之后插入 */
                        this.items.insertElementAt(item, last + 1);
                        return;
                    }
                }
            }
        }
    }

    /* Removes the entry and selects the previous row */
    public final void removeEntry(String key) {
        /* 获取要移除的项 */
        ServiceEntry serviceEntry = Pica.serviceList.findTrack(key);
        // The entry and its group are both looked up in Pica.serviceList, not in this list, before
        // anything is removed.
        ContactGroup group = Pica.serviceList.findFolderContaining(key);
        removeItem(serviceEntry);
        selectPrevious();
        // Once the last entry is gone, the group row is removed as well and the view returns to
        // the channel list.
        if (size() == 0) {
            removeGroup(group);
            // The channel list is put back into slot 1 before slot 1 is shown.
            Pica.tabCanvas.screens.setElementAt(Pica.serviceList, 1);
            Pica.tabCanvas.selectTab(1);
        }
    }

    private void removeGroup(ContactGroup group) {
        removeItem(group);
        // Selection and scroll reset to the top, then the canvas repaints to show the shorter
        // list.
        this.selectedIndex = 0;
        this.topIndex = 0;
        Pica.tabCanvas.repaint();
    }

    /* 添加项（如果不存在） */
    public final void addIfAbsent(ServiceEntry serviceEntry) {
        // Duplicates, judged by equals, are skipped; new entries go to the end without sorting.
        if (getItems().contains(serviceEntry)) return;
        addItem(serviceEntry);
    }

    public final void removeCommands(TabCanvas tabCanvas, int commandSet) {

    }

    public final void addCommands(TabCanvas tabCanvas, int commandSet) {

    }

}
