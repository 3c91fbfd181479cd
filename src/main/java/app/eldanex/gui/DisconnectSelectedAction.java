/*
 * Toolbar listener that forwards Disconnect to the panel, the same path the context-menu item
 * takes to disconnect the selection.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DisconnectSelectedAction extends SelectionAdapter {
    final ConnectionTreePanel panel;

    DisconnectSelectedAction(ConnectionTreePanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        this.panel.disconnectSelected();
    }


}
