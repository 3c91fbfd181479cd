/*
 * Menu listener that rebuilds the panel's context menu through fillContextMenu each time the menu
 * is shown, so item states match the current selection.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;

class ContextMenuShowListener extends MenuAdapter {
    final ConnectionTreePanel panel;

    ContextMenuShowListener(ConnectionTreePanel panel) {
        this.panel = panel;
    }

    @Override
    public void menuShown(MenuEvent e) {
        this.panel.fillContextMenu();
    }


}
