/*
 * Each selection of the widget it is attached to calls the tab's openMaskingEditor; nothing from
 * the event is used.
 */
package t3.utils.export.f.sqlimport;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the masking editor.
 */
class MaskingSelectionListener extends SelectionAdapter {

    private final SqlImportTab tab;

    MaskingSelectionListener(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        tab.openMaskingEditor();
    }
}
