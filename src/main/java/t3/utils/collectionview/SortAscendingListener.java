/*
 * On selection, writes an ascending _id sort into the tab's sort text, then reruns the query from
 * the first page so the new order takes effect at once.
 */
package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Sorts by _id ascending and runs the query.
 */
class SortAscendingListener extends SelectionAdapter {

    final CollectionTabBase tab;

    SortAscendingListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.setSortText("{_id: 1}");
        tab.runPage(tab.pageSize, 0);
    }
}
