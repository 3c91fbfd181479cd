/*
 * Toolbar handler for Delete: removes the tree panel's selected items.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DeleteAdapter extends SelectionAdapter
{
    final BookmarkTab tab;

    DeleteAdapter(BookmarkTab tab)
    {this.tab = tab;}

    @Override
    public void widgetSelected(SelectionEvent event)
    {
        if ( tab.treePanel == null )
            return;
        tab.treePanel.deleteSelected();
        // Then selects the tree root, so the selection no longer points at removed items.
        tab.treePanel.selectItem(tab.treePanel.getContentProvider().getRootNode());
    }
}
