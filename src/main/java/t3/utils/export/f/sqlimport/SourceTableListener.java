/*
 * Shows a modal list of the source connection's table names. When the user confirms a selection,
 * the tab's source location is set to that table in the database named by the connection's
 * settings.
 */
package t3.utils.export.f.sqlimport;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.List;

import t3.utils.docking.LayoutDataBuilder;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Lets the user pick a table of the source connection's current database.
 */
class SourceTableListener extends SelectionAdapter {

    private final SqlImportTab tab;

    SourceTableListener(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        // With no connection there are no tables to list, so the user is told to pick one first.
        if (tab.sqlConnection == null) {
            MessageDialogs.showInfo(tab.getShell(), "SQL Import", "Select a SQL connection first");
            return;
        }
        String[] tables = tab.sqlConnection.getTableNames().toArray(new String[0]);
        // This one-element array lets the list's selection lambda pass the chosen name out of the
        // dialog.
        String[] chosen = {null};
        int answer = MessageDialogs.open(tab.getShell(), "Source table", parent -> {
            List list = new List(parent, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
            list.setItems(tables);
            list.setLayoutData(LayoutDataBuilder.create().grab(true, true).hint(300, 250).build());
            // A negative selection index, meaning nothing is selected, resets the choice to null.
            list.addListener(SWT.Selection, e -> chosen[0] = list.getSelectionIndex() < 0 ? null : tables[list.getSelectionIndex()]);
            return list;
        }, 3, new String[] {"Select", "Cancel"}, 0);
        // Button 0 is Select. Pressing it with no row chosen changes nothing, just like Cancel.
        if (answer == 0 && chosen[0] != null) {
            tab.setSourceLocation(tab.sqlConnection.getSettings().getDatabaseName(), null, chosen[0]);
        }
    }
}
