/*
 * Context-menu listener that forwards Disconnect others to the panel, the same path the toolbar
 * button takes.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class DisconnectOthersMenuAction extends SelectionAdapter {
    final ConnectionTreePanel panel;

    DisconnectOthersMenuAction(ConnectionTreePanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        this.panel.disconnectOthers();
    }


}
