/*
 * On selection, replaces the tab's sort text with a descending _id sort, then reruns from the
 * first page; the sort is set first so the run uses it.
 */
package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Sorts by _id descending and runs the query.
 */
class SortDescendingListener extends SelectionAdapter {

    final CollectionTabBase tab;

    SortDescendingListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.setSortText("{_id: -1}");
        tab.runPage(tab.pageSize, 0);
    }
}
