/*
 * Toolbar handler for the info-pane button: each click switches the tab's info pane between shown
 * and hidden.
 */
package t3.eldanex.gui.query;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class InfoPaneAdapter extends SelectionAdapter
{
    final BookmarkTab tab;

    InfoPaneAdapter(BookmarkTab tab)
    { this.tab = tab;}

    @Override
    public void widgetSelected(SelectionEvent event)
    {
        tab.toggleInfoPane();
    }
}
