/*
 * Callbacks for clearing the selection, choosing one history item, and updating an item along with
 * its selected flag.
 */
package t3.utils.query.tabs;

import t3.eldanex.gui.bookmark.HistoryItem;

public interface ItemActionHandler {
    void onSelectionCleared();

    void onItemChosen(HistoryItem currentSelection);

    void onItemUpdated(HistoryItem item, boolean isSelected);
}
