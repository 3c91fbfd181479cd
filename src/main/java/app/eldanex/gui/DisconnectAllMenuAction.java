/*
 * Context-menu listener that forwards Disconnect all to the panel, which disconnects every
 * connection and rebuilds the tree.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DisconnectAllMenuAction extends SelectionAdapter {
    final ConnectionTreePanel panel;

    DisconnectAllMenuAction(ConnectionTreePanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        this.panel.disconnectAll();
    }


}
