/*
 * Turns each selection into a request that the tree's appWindow open the server status view.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class TreeServerStatusListener extends SelectionAdapter {
    final ConnectionTree outer;

    TreeServerStatusListener(ConnectionTree ct) {
        outer = ct;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        // appWindow is read on each click, not cached.
        outer.appWindow.openServerStatus();
    }
}
