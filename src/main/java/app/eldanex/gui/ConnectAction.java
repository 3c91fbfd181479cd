/*
 * Toolbar listener that forwards a click on Connect to the owning panel's connect method, which
 * picks and opens a connection.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ConnectAction extends SelectionAdapter {
    final ConnectionTreePanel panel;

    ConnectAction(ConnectionTreePanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        this.panel.connect();
    }


}
