/*
 * Runs the current statement by forwarding a click on the Run statement item to the panel's
 * runQuery; it holds only the panel.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The Run statement item.
 */
class RunSelectionListener extends SelectionAdapter {

    final SqlTabPanel panel;

    RunSelectionListener(SqlTabPanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        panel.runQuery();
    }
}
