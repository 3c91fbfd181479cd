/*
 * Selection handler that makes the tab drop the collection's stored default query; every
 * selection, whatever its detail, leads to the same call.
 */
package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Removes the collection's default query.
 */
class ClearDefaultQueryListener extends SelectionAdapter {

    final CollectionTabBase tab;

    ClearDefaultQueryListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.clearDefaultQuery();
    }
}
