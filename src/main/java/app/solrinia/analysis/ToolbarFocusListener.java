/*
 * Does the same activation as the tab's own focus listener, but fires when the toolbar gains
 * focus.
 */
package app.solrinia.analysis;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class ToolbarFocusListener extends FocusAdapter {
    final AnalysisTab tab;

    ToolbarFocusListener(AnalysisTab tab) {
        super();
        this.tab = tab;
    }

    @Override
    public void focusGained(FocusEvent event) {
        tab.onActivated();
    }
}
