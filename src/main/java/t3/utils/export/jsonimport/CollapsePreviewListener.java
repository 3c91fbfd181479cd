/*
 * Calls collapsePreview on the collection import tab it was created with whenever the widget it
 * listens to is selected.
 */
package t3.utils.export.jsonimport;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Shows the output preview again.
 */
class CollapsePreviewListener extends SelectionAdapter {

    private final CollectionImportTab tab;

    CollapsePreviewListener(CollectionImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        tab.collapsePreview();
    }
}
