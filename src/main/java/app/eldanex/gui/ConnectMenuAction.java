/*
 * Context-menu listener that forwards a click on Connect to the owning panel's connect method, the
 * same path the toolbar button takes.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ConnectMenuAction extends SelectionAdapter {
    final ConnectionTreePanel panel;

    ConnectMenuAction(ConnectionTreePanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        this.panel.connect();
    }


}
