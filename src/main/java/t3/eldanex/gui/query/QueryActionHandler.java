package t3.eldanex.gui.query;

import t3.eldanex.gui.bookmark.HistoryItem;

/**
 * Follows the selection of a query list: one selected query, or none.
 */
public interface QueryActionHandler {

    void clearSelection();

    void selectItem(HistoryItem item);
}
