/*
 * Sends each selection of its widget to the tab's refresh method; it holds nothing but that tab.
 */
package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Runs the query again.
 */
class RefreshListener extends SelectionAdapter {

    final CollectionTabBase tab;

    RefreshListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.refresh();
    }
}
