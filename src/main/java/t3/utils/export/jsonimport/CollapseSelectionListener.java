/*
 * Calls hidePreview on the JSON import tab it was created with whenever the widget it listens to
 * is selected.
 */
package t3.utils.export.jsonimport;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Shows the output preview pane.
 */
class CollapseSelectionListener extends SelectionAdapter {

    private final JsonImportTab tab;

    CollapseSelectionListener(JsonImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        tab.hidePreview();
    }
}
