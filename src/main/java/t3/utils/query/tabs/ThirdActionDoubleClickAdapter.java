/*
 * Expands the owning history panel's preview on each mouse double-click, the same action as
 * SecondActionDoubleClickAdapter.
 */
package t3.utils.query.tabs;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class ThirdActionDoubleClickAdapter extends MouseAdapter {
    final QueryHistoryPanel parent;

    ThirdActionDoubleClickAdapter(QueryHistoryPanel queryHistoryPanel) {
        parent = queryHistoryPanel;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        parent.expandPreview();
    }
}
