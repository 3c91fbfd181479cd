/*
 * Selection listener that calls openServerStatusCharts, with no connection argument, on the window
 * reached through the outer ConnectionActions' menu.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class MenuServerStatusChartsListener extends SelectionAdapter {
    final ConnectionActions outer;

    MenuServerStatusChartsListener(ConnectionActions hl) {
        outer = hl;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        outer.menu.appWindow.openServerStatusCharts();
    }
}
