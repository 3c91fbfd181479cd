package t3.eldanex.gui.query;

import app.eldanex.gui.AbstractDatabaseInfoBar;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.docking.WidgetUtils;

/**
 * The saved query or file an editor tab was loaded from, and whether it was changed since. It is
 * shown on the tab's info bar, or as the tab's tooltip when the tab has no bar.
 */
public class LoadedQueryState {

    private final DTabItem tabItem;
    private HistoryItem current;
    private String fileName;
    private boolean modified;

    LoadedQueryState(DTabItem tabItem) {
        this.tabItem = tabItem;
    }

    protected AbstractDatabaseInfoBar getBar() {
        return null;
    }

    public HistoryItem getCurrentBookmark() {
        return current;
    }

    public void select(HistoryItem item) {
        current = item;
        fileName = null;
        modified = false;
        show();
    }

    public void clearSelection() {
        select(null);
    }

    void showFile(String path) {
        current = null;
        fileName = path;
        modified = false;
        show();
    }

    boolean isChanged() {
        return modified;
    }

    void markChanged() {
        if (!modified && (current != null || fileName != null)) {
            modified = true;
            show();
        }
    }

    private void show() {
        AbstractDatabaseInfoBar bar = getBar();
        if (!WidgetUtils.isDisposed(bar)) {
            if (current != null) {
                bar.setBookmark(current);
            } else {
                bar.setFile(fileName);
            }
            bar.setModified(modified);
        } else if (!WidgetUtils.isDisposed(tabItem)) {
            String name = current != null ? current.getName() : fileName;
            tabItem.setToolTipText(name == null ? null : name + (modified ? " *" : ""));
        }
    }
}
