package t3.eldanex.gui.query;

import org.eclipse.swt.widgets.Composite;

import t3.utils.state.ParamMap;

/**
 * The Query Manager tab of the main window: the bookmark tab opened from the menu and restored
 * with the session.
 */
public class QueryManagerTab extends BookmarkTab {

    public static QueryManagerTab create(Composite parent) {
        QueryManagerTab tab = new QueryManagerTab(parent);
        tab.initialize();
        return tab;
    }

    public QueryManagerTab(Composite parent) {
        super(parent);
    }

    QueryManagerTab(BookmarkTabState saved, ParamMap params) {
        super(saved, params);
    }
}
