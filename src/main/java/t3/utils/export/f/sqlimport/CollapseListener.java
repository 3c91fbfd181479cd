/*
 * Any selection of the widget it is attached to calls the tab's hideConfigPane; the event's
 * details are not read.
 */
package t3.utils.export.f.sqlimport;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the output preview.
 */
class CollapseListener extends SelectionAdapter {

    private final SqlImportTab tab;

    CollapseListener(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        tab.hideConfigPane();
    }
}
