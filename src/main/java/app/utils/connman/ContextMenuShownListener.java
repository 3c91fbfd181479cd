package app.utils.connman;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;

/**
 * Builds the context menu of the connection manager for the current selection each time it opens.
 */
class ContextMenuShownListener extends MenuAdapter {
    final ConnectionManagerDialog dialog;
    final Menu menu;

    ContextMenuShownListener(ConnectionManagerDialog dialog, Menu menu) {
        this.dialog = dialog;
        this.menu = menu;
    }

    @Override
    public void menuShown(MenuEvent e) {
        dialog.populateMenu(menu);
        dialog.addTreeNodeMenuItems(menu);
    }
}
