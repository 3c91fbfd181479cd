/*
 * Passes each selection of its widget to the tab's openDeleteDialog; the tab handed to the
 * constructor is its only state.
 */
package t3.utils.collectionview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the Delete dialog of the collection.
 */
class RemoveDialogListener extends SelectionAdapter {

    final CollectionTabBase tab;

    RemoveDialogListener(final CollectionTabBase tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        tab.openDeleteDialog();
    }
}
