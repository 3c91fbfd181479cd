/*
 * Forwards any selection to the owning tab, which displays the currently selected document; the
 * event is not inspected and the tab is the only state.
 */
package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Shows the selected document as JSON.
 */
class ViewDocumentListener extends SelectionAdapter {

    final CollectionTabBase tab;

    ViewDocumentListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.viewDocument();
    }
}
