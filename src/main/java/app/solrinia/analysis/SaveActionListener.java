/*
 * Save button handler: it activates the tab, then lets the tab prompt for a file and save the
 * current analysis.
 */
package app.solrinia.analysis;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SaveActionListener extends SelectionAdapter {
    final AnalysisTab tab;

    SaveActionListener(AnalysisTab tab) {
        super();
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        tab.onActivated();
        tab.saveResults();
    }
}
