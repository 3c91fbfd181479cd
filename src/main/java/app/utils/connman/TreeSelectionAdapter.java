/*
 * Keeps the connection manager's buttons in step with the tree: on each selection change the
 * dialog is told whether any row is selected.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;

/**
 * Updates the buttons of the connection manager to the selected rows.
 */
class TreeSelectionAdapter extends SelectionAdapter {
    final ConnectionManagerDialog dialog;
    final Tree tree;

    TreeSelectionAdapter(ConnectionManagerDialog dialog, Tree tree) {
        this.dialog = dialog;
        this.tree = tree;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Passes false once the selection is empty, so a deselect updates the buttons as well as a
        // select.
        dialog.updateButtonStates(tree.getSelectionCount() > 0);
    }
}
