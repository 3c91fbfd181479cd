/*
 * Selection listener that calls openServerStatus, with no connection argument, on the window
 * reached through the outer ConnectionActions' menu.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class MenuServerStatusListener extends SelectionAdapter {
    final ConnectionActions outer;

    MenuServerStatusListener(ConnectionActions hl) {
        outer = hl;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        outer.menu.appWindow.openServerStatus();
    }
}
