/*
 * Calls showPreview on the JSON import tab it was created with whenever the widget it listens to
 * is selected.
 */
package t3.utils.export.jsonimport;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Hides the output preview pane behind its bar.
 */
class ExpandSelectionListener extends SelectionAdapter {

    private final JsonImportTab tab;

    ExpandSelectionListener(JsonImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        tab.showPreview();
    }
}
