/*
 * On each selection, copies the JSON import tab's validate checkbox state into its validateJson
 * field and marks the tab dirty.
 */
package t3.utils.export.jsonimport;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Keeps the "validate JSON before import" choice.
 */
class ValidateJsonSelectionListener extends SelectionAdapter {

    private final JsonImportTab tab;

    ValidateJsonSelectionListener(JsonImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        tab.validateJson = tab.validateJsonButton.getSelection();
        tab.markDirty();
    }
}
