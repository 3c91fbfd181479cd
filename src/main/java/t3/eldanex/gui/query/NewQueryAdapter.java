/*
 * Toolbar handler for New query: expands the tree to the focused node and opens an edit on it,
 * doing nothing when no node has focus.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.resourcetree.TreeNode;
import t3.utils.analytics.ActivityLogger;
import t3.utils.query.tabs.QueryActionSource;
import t3.utils.query.tabs.QueryManagerTab;

class NewQueryAdapter extends SelectionAdapter
{
    final BookmarkTab tab;

    NewQueryAdapter(BookmarkTab tab)
    {this.tab = tab;}

    @Override
    public void widgetSelected(SelectionEvent event)
    {
        if ( tab.treePanel == null )
            return;

        TreeNode n = tab.treePanel.getFocusItem();
        if ( n == null )
            return;

        tab.treePanel.expandToItem(n);

        // The edit is passed as a callback to the activity logger, which records it as a bookmark
        // added from the New query button.
        ActivityLogger.INSTANCE.logBookmarkAdded(QueryManagerTab.BOOKMARK_MANAGER, QueryActionSource.NEW_QUERY_BUTTON,
                () -> tab.treePanel.editElement(n));
    }
}
