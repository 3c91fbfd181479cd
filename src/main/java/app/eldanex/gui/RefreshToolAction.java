/*
 * Toolbar listener that forwards Refresh to the panel, the same path the context-menu item takes.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshToolAction extends SelectionAdapter {
    final ConnectionTreePanel panel;

    RefreshToolAction(ConnectionTreePanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        this.panel.refresh();
    }


}
