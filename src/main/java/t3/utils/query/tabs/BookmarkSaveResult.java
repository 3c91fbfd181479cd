/*
 * Enumerates the outcomes of saving or editing a bookmark; isSaved groups the two saved outcomes,
 * and isEdited maps a selected item and its stored copy to one outcome.
 */
package t3.utils.query.tabs;

import t3.eldanex.gui.bookmark.HistoryItem;

public enum BookmarkSaveResult {
    BOOKMARK_SAVED_AND_CHANGED, BOOKMARK_SAVED_NO_CHANGES, BOOKMARK_NOT_SAVED, BOOKMARK_LOCKED, BOOKMARK_SELECTION_FAILURE, BOOKMARK_DELETED;

    public boolean isSaved() {
        return BOOKMARK_SAVED_AND_CHANGED == this
                || BOOKMARK_SAVED_NO_CHANGES == this ;
    }

    /**
     * The checks run in order, so a null item wins over a null stored copy: (null, null) gives
     * BOOKMARK_SELECTION_FAILURE, and only two non-null items reach the equals comparison.
     */
    public static BookmarkSaveResult isEdited(HistoryItem item, HistoryItem savedItem) {
        if (item == null) return BOOKMARK_SELECTION_FAILURE;
        if (savedItem == null) return BOOKMARK_DELETED;
        if (item.equals(savedItem)) return BOOKMARK_SAVED_NO_CHANGES;

        return BOOKMARK_SAVED_AND_CHANGED;
    }
}
