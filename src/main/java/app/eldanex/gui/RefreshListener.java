/*
 * Selection handler that reruns the owning tab's query; the tab passes it to its query code panel.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshListener extends SelectionAdapter {

    final CollectionTab2 tab;

    RefreshListener(final CollectionTab2 tab) {
        this.tab = tab;
    }

    // refreshes the tab
    @Override
    public void widgetSelected(final SelectionEvent e) {
        
        tab.refresh();
    }
}
