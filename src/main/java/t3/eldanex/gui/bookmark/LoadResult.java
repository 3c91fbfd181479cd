/*
 * Pairs the loaded items with a flag telling whether loading had to fill in data, such as the
 * missing ids or timestamps handled in FolderBookmarks.
 */
package t3.eldanex.gui.bookmark;

import java.util.List;

public class LoadResult {

    private final List items;
    private final boolean incomplete;

    public LoadResult(List state, boolean incomplete) {
        this.items = state;
        this.incomplete = incomplete;
    }

    public List getItems() {
        return items;
    }

    public boolean isIncomplete() {
        return incomplete;
    }
}
