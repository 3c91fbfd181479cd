/*
 * Calls openMaskingEditor on the collection import tab it was created with whenever the widget it
 * listens to is selected.
 */
package t3.utils.export.jsonimport;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the masking editor of the collection import.
 */
class OpenMaskingEditorListener extends SelectionAdapter {

    private final CollectionImportTab tab;

    OpenMaskingEditorListener(CollectionImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        tab.openMaskingEditor();
    }
}
