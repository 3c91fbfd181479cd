/*
 * Passes every selection of its widget on to the tab's editQueryOptions; the only state is the tab
 * given at construction.
 */
package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Edits the find options (disk use, collation).
 */
class QueryOptionsListener extends SelectionAdapter {

    final CollectionTabBase tab;

    QueryOptionsListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.editQueryOptions();
    }
}
