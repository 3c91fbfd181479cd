/*
 * Opens the SQL query history by forwarding a click on the Query history item to the panel's
 * showHistory; it keeps only the panel.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The Query history item.
 */
class HistorySelectionListener extends SelectionAdapter {

    final SqlTabPanel panel;

    HistorySelectionListener(SqlTabPanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        panel.showHistory();
    }
}
