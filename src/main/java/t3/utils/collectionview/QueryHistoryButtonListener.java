/*
 * Passes every selection of its widget on to the tab's openQueryHistoryDialog; it keeps no state
 * but the tab given at construction.
 */
package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the query history.
 */
class QueryHistoryButtonListener extends SelectionAdapter {

    final CollectionTabBase tab;

    QueryHistoryButtonListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.openQueryHistoryDialog();
    }
}
