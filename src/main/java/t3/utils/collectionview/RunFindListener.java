package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Runs find on the query from the first page.
 */
class RunFindListener extends SelectionAdapter {

    final CollectionTabBase tab;

    RunFindListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.runPage(tab.pageSize, 0);
        tab.logBookmarkRun();
    }
}
