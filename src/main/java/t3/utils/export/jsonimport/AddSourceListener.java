/*
 * Calls addFileSources on the JSON import tab it was created with whenever the widget it listens
 * to is selected.
 */
package t3.utils.export.jsonimport;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Adds JSON files as sources.
 */
class AddSourceListener extends SelectionAdapter {

    private final JsonImportTab tab;

    AddSourceListener(JsonImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        tab.addFileSources();
    }
}
