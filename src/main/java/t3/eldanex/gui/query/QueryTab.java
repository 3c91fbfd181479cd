package t3.eldanex.gui.query;

import app.eldanex.gui.AbstractDatabaseInfoBar;
import t3.eldanex.gui.bookmark.HistoryItem;

/**
 * SQL query tab: its saved queries, the loaded one shown on the selector bar.
 */
public interface QueryTab extends QueryEditor {

    ToolbarState getToolbarState();

    AbstractDatabaseInfoBar getSelectorState();

    /** Overwrites the given saved query with the editor's text. */
    void saveBookmark(HistoryItem item);

    void loadBookmark(HistoryItem item, boolean runQuery);

    default void setCurrentItem(HistoryItem item, boolean refresh) {
        getToolbarState().select(item);
    }
}
