package t3.eldanex.gui.query;

import t3.eldanex.gui.bookmark.HistoryItem;

/**
 * Aggregation editor: its saved pipelines and the one currently loaded.
 */
public interface QueryHost extends QueryEditor {

    void openLoadQueryDialog();

    QueryController getQueryController();

    /** Overwrites the given saved pipeline with the editor's pipeline. */
    void overwriteHistoryItem(HistoryItem item);

    void loadFromHistory(HistoryItem item, boolean isFromInitLoad);

    @Override
    default void loadQuery() {
        openLoadQueryDialog();
    }

    default void selectBookmark(HistoryItem item, boolean updated) {
        getQueryController().select(item);
    }
}
