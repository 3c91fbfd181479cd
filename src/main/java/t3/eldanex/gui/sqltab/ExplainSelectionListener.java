/*
 * Forwards a click on the Explain statement item to the panel's explainQuery; the listener keeps
 * only the panel and no state of its own.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The Explain statement item.
 */
class ExplainSelectionListener extends SelectionAdapter {

    final SqlTabPanel panel;

    ExplainSelectionListener(SqlTabPanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        panel.explainQuery();
    }
}
