/*
 * Copies the combo's choice into the tab's insertionMode field, then marks the tab dirty.
 */
package t3.utils.export.jsonimport;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.export.InsertMode;

/**
 * Keeps the insertion mode chosen in the collection import's combo.
 */
class InsertModeSelectionListener extends SelectionAdapter {

    private final CollectionImportTab tab;

    InsertModeSelectionListener(CollectionImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        // The combo index maps to InsertMode by declaration order, so the combo must list the
        // modes in that order; with no selection the index is -1 and this throws.
        tab.insertionMode = InsertMode.values()[tab.insertionModeCombo.getSelectionIndex()];
        tab.markDirty();
    }
}
