/*
 * Selection listener bound at construction to one HostPort. Each selection opens the server status
 * tab for that connection through the window reached from the outer ConnectionActions' menu.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.connman.hosts.HostPort;

class ConnectionSelectAction extends SelectionAdapter {
    final HostPort connection;

    final ConnectionActions outer;

    ConnectionSelectAction(ConnectionActions hl, HostPort d) {
        outer = hl;
        connection = d;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        outer.menu.appWindow.openServerStatusTab(connection);
    }
}
