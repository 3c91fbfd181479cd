/*
 * Context-menu listener that forwards Disconnect to the panel, which disconnects the connections
 * behind the selected nodes.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DisconnectMenuAction extends SelectionAdapter {
    final ConnectionTreePanel panel;

    DisconnectMenuAction(ConnectionTreePanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        this.panel.disconnectSelected();
    }


}
