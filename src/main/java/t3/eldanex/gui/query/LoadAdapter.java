/*
 * Toolbar handler for Load: opens a SavedQueryDialog on the first selected query and logs the mode
 * in which it was applied.
 */
package t3.eldanex.gui.query;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;

import t3.eldanex.gui.bookmark.HistoryItem;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.analytics.ActivityLogger;
import t3.utils.query.tabs.QueryEntryPoint;
import t3.utils.query.tabs.QueryManagerTab;
import t3.utils.docking.WidgetUtils;

class LoadAdapter  extends SelectionAdapter
{
    final BookmarkTab tab;

    LoadAdapter(BookmarkTab tab)
    {this.tab = tab;}

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        if ( tab.treePanel == null )
            return;

        // Read before the arrow check, though only the plain-click path uses it.
        List<HistoryItem> selectedItems = tab.treePanel.getSelectedQueries();

        // The drop-down arrow of the item was clicked: show a menu for it.
        if ( e.detail == SWT.ARROW )
        {
            // No items are added to this pop-up here, so the arrow shows an empty menu.
            Menu modMenu = new Menu(tab.getShell(), SWT.POP_UP);

            WidgetUtils.showMenu(tab.loadItem, modMenu);
            return;
        }

        if (selectedItems.isEmpty())
            return;

        // Stops if the check for the saved queries and history feature fails.
        if (!AppInfo.checkFeature(tab.getShell(), Feature.SAVED_QUERIES_AND_HISTORY))
        {
            return;
        }

        SavedQueryDialog dialog = new SavedQueryDialog(tab.getShell(), selectedItems.get(0));
        // The dialog's return code is read as a QueryManagerTab ordinal, and that mode is logged
        // with the query manager toolbar as the entry point.
        QueryManagerTab mode = QueryManagerTab.fromOrdinal(dialog.open());
        ActivityLogger.INSTANCE.logBookmarkApplied(mode, QueryEntryPoint.QUERY_MANAGER_TOOLBAR);
    }
}
