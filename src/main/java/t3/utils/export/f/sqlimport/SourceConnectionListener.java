package t3.utils.export.f.sqlimport;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.export.widgets.SqlConnectionSelector;

/**
 * Takes the shared SQL connection as the source, or clears the source connection.
 */
class SourceConnectionListener extends SelectionAdapter {

    private final SqlImportTab tab;

    SourceConnectionListener(SqlImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        if (event.detail == SqlConnectionSelector.CLEAR) {
            tab.resetSourceConnection();
        } else {
            tab.useSharedSqlConnection();
        }
    }
}
