/*
 * Calls openMaskingEditor on the JSON import tab it was created with whenever the widget it
 * listens to is selected.
 */
package t3.utils.export.jsonimport;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the masking editor of the selected source.
 */
class MaskingSelectionListener extends SelectionAdapter {

    private final JsonImportTab tab;

    MaskingSelectionListener(JsonImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        tab.openMaskingEditor();
    }
}
