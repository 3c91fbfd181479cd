package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Counts the documents matching the query and shows the count.
 */
class RunCountListener extends SelectionAdapter {

    final CollectionTabBase tab;

    RunCountListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.runCount();
    }
}
