/*
 * Toolbar handler for Quick edit: saves the first selected bookmark through the tree panel, with
 * the save wrapped in the activity logger's edit logging.
 */
package t3.eldanex.gui.query;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.resourcetree.ResourceNode;
import t3.utils.analytics.ActivityLogger;
import t3.utils.query.tabs.QueryActionSource;
import t3.utils.query.tabs.QueryManagerTab;

class QuickEditAdapter extends SelectionAdapter
{
    final BookmarkTab tab;

    QuickEditAdapter(BookmarkTab tab)
    {this.tab = tab;}

    @Override
    public void widgetSelected(SelectionEvent event)
    {
        if ( tab.treePanel == null )
            return;

        // Only the first node is used, even when several are selected; an empty selection does
        // nothing.
        List<ResourceNode> selectedItems = tab.treePanel.getSelectedBookmarks();

        if (!selectedItems.isEmpty())
        {
            ActivityLogger.INSTANCE.editAndLogBookmark(QueryManagerTab.BOOKMARK_MANAGER, QueryActionSource.QUERIES_QUICK_EDIT_BUTTON,
                    () -> tab.treePanel.saveBookmark(selectedItems.get(0)));
        }
    }
}
