package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Selecting the Query Code tab writes the code of the last statement again.
 */
class ResultsSelectionListener extends SelectionAdapter {

    final SqlTabPanel panel;

    ResultsSelectionListener(SqlTabPanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (panel.resultsTab.getParent().getSelection().getControl() == panel.codePanel) {
            panel.codePanel.refreshCode();
        }
    }
}
