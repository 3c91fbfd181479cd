/*
 * Selection listener that holds one HostPort given at construction. Each selection calls
 * openServerStatusTab with it on the window reached through the outer ConnectionActions' menu.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.connman.hosts.HostPort;

class ConnectionServerStatusAction extends SelectionAdapter {
    final HostPort connection;

    final ConnectionActions outer;

    ConnectionServerStatusAction(ConnectionActions hl, HostPort d) {
        outer = hl;
        connection = d;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        outer.menu.appWindow.openServerStatusTab(connection);
    }
}
