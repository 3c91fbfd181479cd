/*
 * On each selection, copies the button's state into the tab's SQL options and then refreshes the
 * field table.
 */
package t3.utils.export.f.sqlimport;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * Turns the merging of dotted names into embedded documents on or off.
 */
class EmbeddedDocsListener extends SelectionAdapter {

    private final SqlImportTab tab;
    private final Button button;

    EmbeddedDocsListener(SqlImportTab tab, Button button) {
        this.tab = tab;
        this.button = button;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        tab.unit.getSqlOptions().setEmbeddedDocs(button.getSelection());
        // The refresh comes after the option is set because FieldNameLabelProvider reads that
        // option to show dotted names as paths.
        tab.fieldViewer.refresh();
        tab.applyFieldSelection();
        tab.markModified();
    }
}
