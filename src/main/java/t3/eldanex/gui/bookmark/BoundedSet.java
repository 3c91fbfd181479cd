/*
 * Insertion-ordered set used as a most-recent list, with the newest entry at the end and the
 * oldest at the front.
 */
package t3.eldanex.gui.bookmark;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class BoundedSet<T> {

    private final int capacity;
    private final LinkedHashSet<T> items;

    /**
     * The initial history is copied as is, even when it holds more than capacity; addRecent then
     * removes at most one entry per call.
     */
    public BoundedSet(int capacity, Collection<T> history) {
        this.capacity = capacity;
        this.items = new LinkedHashSet<>(history);
    }

    public List<T> toList() {
        return new ArrayList<>(items);
    }

    /**
     * Returns the live set, so changes made through it bypass the capacity check.
     */
    public LinkedHashSet<T> getItems() {
        return items;
    }

    /**
     * Example with capacity 3 holding a, b, c: adding d evicts a, giving b, c, d. Adding b then
     * moves it to the end, giving c, d, b.
     */
    public void addRecent(T path) {
        if (items.size() < capacity) {
            boolean added = items.add(path);
            if (!added) {
                touch(path);
            }
        } else {
            if (!touch(path)) {
                Iterator<T> recentTab = items.iterator();
                recentTab.next();
                recentTab.remove();
                items.add(path);
            }
        }
    }

    private boolean touch(T path) {
        if (items.contains(path)) {
            items.remove(path);
            items.add(path);
            return true;
        }
        return false;
    }
}
