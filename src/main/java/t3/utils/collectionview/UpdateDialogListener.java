/*
 * Forwards any selection to the owning tab, which opens its update dialog; the listener ignores
 * the event details and keeps only the tab.
 */
package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the Update dialog of the collection.
 */
class UpdateDialogListener extends SelectionAdapter {

    final CollectionTabBase tab;

    UpdateDialogListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.openUpdateDialog();
    }
}
