/*
 * Any selection of the widget it is attached to calls the tab's showConfigPane; the event's
 * details are not read.
 */
package t3.utils.export.f.sqlimport;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Collapses the output preview.
 */
class OutputExpandListener extends SelectionAdapter {

    private final SqlImportTab tab;

    OutputExpandListener(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        tab.showConfigPane();
    }
}
