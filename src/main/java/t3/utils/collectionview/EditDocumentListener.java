/*
 * Selection handler that calls editDocument on the tab's document handler, without reading the
 * event's contents.
 */
package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Edits the selected document as JSON.
 */
class EditDocumentListener extends SelectionAdapter {

    final CollectionTabBase tab;

    EditDocumentListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.documentHandler.editDocument();
    }
}
