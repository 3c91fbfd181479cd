/*
 * Context-menu listener that forwards Refresh to the panel, which refreshes the first selected
 * connection.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshMenuAction extends SelectionAdapter {
    final ConnectionTreePanel panel;

    RefreshMenuAction(ConnectionTreePanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        this.panel.refresh();
    }


}
