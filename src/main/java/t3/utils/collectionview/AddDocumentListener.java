/*
 * Selection handler that calls insertDocument on the tab's document handler; it keeps only the tab
 * it was built for.
 */
package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Inserts a document.
 */
class AddDocumentListener extends SelectionAdapter {

    final CollectionTabBase tab;

    AddDocumentListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.documentHandler.insertDocument();
    }
}
