package t3.eldanex.gui.intellishell.tab;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Brings the tool bar up to date when another tab of the script tab is selected.
 */
class ApplyListener extends SelectionAdapter {

    final IntelliShellScriptTab tab;

    ApplyListener(IntelliShellScriptTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        tab.updateToolbarState();
    }
}
