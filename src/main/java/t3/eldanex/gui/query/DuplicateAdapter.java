/*
 * Toolbar handler for Duplicate: asks the tree panel to duplicate whatever is selected, and does
 * nothing while no tree panel exists.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DuplicateAdapter extends SelectionAdapter
{
    final BookmarkTab tab;

    DuplicateAdapter(BookmarkTab tab)
    {this.tab = tab;}

    @Override
    public void widgetSelected(SelectionEvent event)
    {
        if ( tab.treePanel == null )
            return;

        tab.treePanel.duplicateSelected();
    }
}
