package t3.eldanex.gui.query;

import app.eldanex.gui.AbstractDatabaseInfoBar;
import t3.utils.ao.tabs.DTabItem;

/**
 * Saved SQL query or script file loaded into a SQL tab, shown on its selector bar.
 */
public class ToolbarState extends LoadedQueryState {

    private final QueryTab host;

    public ToolbarState(QueryTab host, DTabItem tabItem) {
        super(tabItem);
        this.host = host;
    }

    @Override
    protected AbstractDatabaseInfoBar getBar() {
        return host.getSelectorState();
    }

    /** Forgets the loaded file and the modified mark. */
    public void reset() {
        showFile(null);
    }

    public void setPath(String path) {
        showFile(path);
    }

    /** The script was edited after it was loaded. */
    public void markModified() {
        markChanged();
    }
}
