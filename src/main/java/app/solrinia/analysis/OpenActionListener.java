/*
 * Open button handler: it activates the tab, then lets the tab prompt for a saved analysis file
 * and load it.
 */
package app.solrinia.analysis;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OpenActionListener extends SelectionAdapter {
    final AnalysisTab tab;

    OpenActionListener(AnalysisTab tab) {
        super();
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        tab.onActivated();
        tab.openResults();
    }
}
