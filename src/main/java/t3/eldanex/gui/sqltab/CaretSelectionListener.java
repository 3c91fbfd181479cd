package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Caret and selection moves of the SQL text: the run items' hints follow.
 */
class CaretSelectionListener extends SelectionAdapter {

    final SqlTabPanel panel;

    CaretSelectionListener(SqlTabPanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        panel.refreshToolbarIcons();
    }
}
