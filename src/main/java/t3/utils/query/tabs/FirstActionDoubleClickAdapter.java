/*
 * Collapses the owning history panel's preview on each mouse double-click; other mouse events keep
 * MouseAdapter's empty defaults.
 */
package t3.utils.query.tabs;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class FirstActionDoubleClickAdapter extends MouseAdapter {
    final QueryHistoryPanel parent;

    FirstActionDoubleClickAdapter(QueryHistoryPanel queryHistoryPanel) {
        parent = queryHistoryPanel;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        parent.collapsePreview();
    }

}
