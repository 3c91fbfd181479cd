/*
 * Forwards any selection to the owning tab, which stores its current query as the default; the
 * event itself is not inspected.
 */
package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Makes the query the collection's default query.
 */
class SetDefaultQueryListener extends SelectionAdapter {

    final CollectionTabBase tab;

    SetDefaultQueryListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.saveDefaultQuery();
    }
}
