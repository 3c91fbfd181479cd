/*
 * Calls expandPreview on the collection import tab it was created with whenever the widget it
 * listens to is selected.
 */
package t3.utils.export.jsonimport;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Hides the output preview behind its bar.
 */
class ExpandPreviewListener extends SelectionAdapter {

    private final CollectionImportTab tab;

    ExpandPreviewListener(CollectionImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        tab.expandPreview();
    }
}
