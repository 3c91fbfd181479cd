package app.utils.connman;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * A double-click connects to the connection under the mouse; on a folder it opens or closes the
 * folder.
 */
class OpenOnDoubleClickListener extends MouseAdapter {
    final ConnectionManagerDialog dialog;

    OpenOnDoubleClickListener(ConnectionManagerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        ConnectionItem item = dialog.getSelectedConnection();
        if (item == null) return;
        if (item.isFolder()) {
            dialog.connectionTree.getViewer().setExpandedState(item, !dialog.connectionTree.getViewer().getExpandedState(item));
        } else {
            dialog.okPressed();
        }
    }
}
