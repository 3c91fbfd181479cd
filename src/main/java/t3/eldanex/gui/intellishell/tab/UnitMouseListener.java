package t3.eldanex.gui.intellishell.tab;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * A double click on a unit opens its editor tab.
 */
class UnitMouseListener extends MouseAdapter {

    final IntelliShellScriptTab tab;

    UnitMouseListener(IntelliShellScriptTab tab) {
        this.tab = tab;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        tab.editSelectedUnits();
    }
}
