package t3.eldanex.gui.sqltab;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

import t3.utils.gui.TabLevel;

/**
 * Focus in the results folder makes page traversal move through the results tabs.
 */
class ResultsFocusListener extends FocusAdapter {

    final SqlTabPanel panel;

    ResultsFocusListener(SqlTabPanel panel) {
        this.panel = panel;
    }

    @Override
    public void focusGained(FocusEvent e) {
        panel.focusArea = TabLevel.RESULTS_TAB;
    }
}
