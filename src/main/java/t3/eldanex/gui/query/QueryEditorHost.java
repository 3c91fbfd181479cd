package t3.eldanex.gui.query;

import app.eldanex.gui.AbstractDatabaseInfoBar;
import t3.eldanex.gui.bookmark.HistoryItem;

/**
 * Collection tab query editor: its saved queries and the one currently loaded.
 */
public interface QueryEditorHost extends QueryEditor {

    boolean isQueryEditorReady();

    QueryEditorState getQueryModel();

    AbstractDatabaseInfoBar getInfoBar();

    void openQueryHistoryDialog();

    boolean saveQueryAction();

    boolean saveAsNewQuery();

    /** Overwrites the given saved query with the editor's query. */
    void applyItem(HistoryItem item);

    @Override
    default void loadQuery() {
        openQueryHistoryDialog();
    }

    @Override
    default boolean saveQuery() {
        return saveQueryAction();
    }

    @Override
    default boolean saveQueryAs() {
        return saveAsNewQuery();
    }

    default void setLoadedQuery(HistoryItem item, boolean updated) {
        getQueryModel().select(item);
    }
}
