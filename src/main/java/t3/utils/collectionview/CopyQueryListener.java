/*
 * Selection handler that asks its tab to copy the current query to the clipboard; the event's
 * fields are not read.
 */
package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Copies the query as a shell script.
 */
class CopyQueryListener extends SelectionAdapter {

    final CollectionTabBase tab;

    CopyQueryListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.copyQueryToClipboard();
    }
}
