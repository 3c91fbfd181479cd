/*
 * Toolbar listener that forwards Disconnect others to the panel, which keeps the selected
 * connections and disconnects the rest.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DisconnectOthersAction extends SelectionAdapter {
    final ConnectionTreePanel panel;

    DisconnectOthersAction(ConnectionTreePanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        this.panel.disconnectOthers();
    }


}
