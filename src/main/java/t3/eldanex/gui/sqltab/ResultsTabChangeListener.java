package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Selecting the Result tab shows results that were not fetched yet.
 */
class ResultsTabChangeListener extends SelectionAdapter {

    final SqlTabPanel panel;

    ResultsTabChangeListener(SqlTabPanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (e.item == panel.resultsTab) {
            panel.showResults();
        }
    }
}
