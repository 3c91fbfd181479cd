/*
 * Activates the analysis tab whenever the tab gains focus, which selects it in its window and
 * notifies the analysis service.
 */
package app.solrinia.analysis;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class TabFocusListener extends FocusAdapter {
    final AnalysisTab tab;

    TabFocusListener(AnalysisTab tab) {
        super();
        this.tab = tab;
    }

    @Override
    public void focusGained(FocusEvent event) {
        tab.onActivated();
    }
}
