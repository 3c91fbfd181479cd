/*
 * Passes every selection of its widget on to the tab's loadDefaultQuery; it keeps nothing but the
 * tab it was constructed with.
 */
package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Loads the collection's default query into the editors.
 */
class RestoreDefaultQueryListener extends SelectionAdapter {

    final CollectionTabBase tab;

    RestoreDefaultQueryListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.loadDefaultQuery();
    }
}
