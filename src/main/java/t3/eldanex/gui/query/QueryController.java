package t3.eldanex.gui.query;

import t3.utils.ao.tabs.DTabItem;

/**
 * Saved pipeline or file loaded into an aggregation editor.
 */
public class QueryController extends LoadedQueryState {

    public QueryController(QueryHost host, DTabItem tabItem) {
        super(tabItem);
    }

    public void setBookmarkName(String path) {
        showFile(path);
    }

    /** The editor was changed after loading. */
    public void clearPendingState() {
        markChanged();
    }
}
