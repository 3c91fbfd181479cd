package t3.eldanex.gui.query;

import app.eldanex.gui.AbstractDatabaseInfoBar;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.utils.ao.tabs.DTabItem;

/**
 * Saved query loaded into a collection tab's query editors.
 */
public class QueryEditorState extends LoadedQueryState {

    private final QueryEditorHost host;

    public QueryEditorState(QueryEditorHost host, DTabItem tabItem) {
        super(tabItem);
        this.host = host;
    }

    @Override
    protected AbstractDatabaseInfoBar getBar() {
        return host.isQueryEditorReady() ? host.getInfoBar() : null;
    }

    public HistoryItem getLoadedQuery() {
        return getCurrentBookmark();
    }

    public boolean isModified() {
        return isChanged();
    }

    /** Called when the query editors change: the loaded query is then marked as modified. */
    public void update() {
        markChanged();
    }
}
