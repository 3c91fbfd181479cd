/*
 * Starts a new, empty query by forwarding a click on the New item to the panel's newScript; it
 * keeps only the panel.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The New item: a new, empty query.
 */
class NewScriptSelectionListener extends SelectionAdapter {

    final SqlTabPanel panel;

    NewScriptSelectionListener(SqlTabPanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        panel.newScript();
    }
}
