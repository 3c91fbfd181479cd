/*
 * Toolbar listener that forwards Disconnect all to the panel, the same path the context-menu item
 * takes to disconnect everything.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DisconnectAllToolAction extends SelectionAdapter {
    final ConnectionTreePanel panel;

    DisconnectAllToolAction(ConnectionTreePanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        this.panel.disconnectAll();
    }


}
