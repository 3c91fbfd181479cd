package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Selecting the Explain tab explains the current statement when the plan shown is not of it.
 */
class ResultsTabListener extends SelectionAdapter {

    final SqlTabPanel panel;

    ResultsTabListener(SqlTabPanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (panel.resultsTab.getParent().getSelection().getControl() == panel.explainPanel && !panel.explainMode) {
            panel.explainQuery();
        }
    }
}
