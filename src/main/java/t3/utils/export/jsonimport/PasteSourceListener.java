/*
 * Calls addClipboardSource on the JSON import tab it was created with whenever the widget it
 * listens to is selected.
 */
package t3.utils.export.jsonimport;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Adds the clipboard's JSON as a source.
 */
class PasteSourceListener extends SelectionAdapter {

    private final JsonImportTab tab;

    PasteSourceListener(JsonImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        tab.addClipboardSource();
    }
}
