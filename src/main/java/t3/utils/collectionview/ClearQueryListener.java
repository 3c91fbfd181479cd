/*
 * Selection handler that asks its tab to reset the query editors, taking nothing from the event
 * itself.
 */
package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Clears the query editors.
 */
class ClearQueryListener extends SelectionAdapter {

    final CollectionTabBase tab;

    ClearQueryListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.resetQuery();
    }
}
