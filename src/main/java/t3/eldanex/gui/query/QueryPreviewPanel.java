/*
 * Adapts a PreviewPanel to QueryActionHandler, so a query list's selection drives the preview; the
 * SQL tab's preview also gets the SQL analysis service.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.bookmark.HistoryItem;
import t3.utils.editor.AnalysisService;
import t3.utils.query.tabs.QueryManagerTab;

/**
 * Read-only preview of the query selected in the history tab.
 */
public class QueryPreviewPanel implements QueryActionHandler {

    private final PreviewPanel preview;

    public QueryPreviewPanel(Composite parent, QueryManagerTab tab) {
        preview = new PreviewPanel(parent, tab);
        if (tab == QueryManagerTab.SQL_TAB) {
            preview.setService(AnalysisService.SQL);
        }
    }

    public void showItem(HistoryItem item) {
        preview.setItem(item);
    }

    public void updateItem(HistoryItem item, boolean selected) {
        // An unselected item refreshes the preview with null instead of the item.
        preview.refresh(selected ? item : null, false);
    }

    @Override
    public void clearSelection() {
        // With no selection, the preview shows its placeholder.
        preview.showPlaceholder();
    }

    @Override
    public void selectItem(HistoryItem item) {
        preview.setItem(item);
    }
}
