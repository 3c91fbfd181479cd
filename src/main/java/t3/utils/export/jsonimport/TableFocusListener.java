package t3.utils.export.jsonimport;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/**
 * Shows the current rows again when the source table gets the focus.
 */
class TableFocusListener extends FocusAdapter {

    private final JsonImportTab tab;

    TableFocusListener(JsonImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void focusGained(FocusEvent event) {
        tab.sourceTable.refresh();
    }
}
