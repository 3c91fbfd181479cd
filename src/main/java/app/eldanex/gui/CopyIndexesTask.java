/*
 * Callback run after an index copy that reports the outcome. On failure it shows an error dialog.
 * On success it refreshes the navigator's selected item. Either way it clears the index view's
 * running operation and posts a status message, but only when a view was given and the item list
 * is non-empty.
 */
package app.eldanex.gui;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

import t3.eldanex.gui.index.IndexManagerView;
import t3.eldanex.gui.index.OperationResult;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.tasks.ui.TaskCallback;

class CopyIndexesTask extends TaskCallback {
    final IndexManagerView callback;
    final List items;
    final AppWindow owner;

    CopyIndexesTask(AppWindow owner, IndexManagerView callback, List items) {
        this.owner = owner;
        this.callback = callback;
        this.items = items;
    }

    @Override
    public void run() {

        // The error dialog uses the inherited error field and appears even when there is no view
        // to update.
        if (hasFailed()) {
            MessageDialogs.showError(owner.getShell(), "Process failed.", error);

            if (null != callback && CollectionUtils.isNotEmpty(items)) {
                callback.setRunningOperation(null);
                // More than one item selects the plural text. For example, 2 items gives "Copying
                // indexes failed".
                callback.getStatusPanel().showStatus(items.size() > 1 ? "Copying indexes failed" : "Copy index failed", OperationResult.FAILED);
            }

        } else {
            // Runs before the view update, so the tree shows the copied indexes even when no view
            // was passed.
            owner.navigator.getConnectionTree().refreshSelectedItem();

            if (null != callback && CollectionUtils.isNotEmpty(items)) {
                callback.setRunningOperation(null);
                callback.getStatusPanel().showStatus(items.size() > 1 ? "Copied indexes successfully" : "Copied index successfully", OperationResult.SUCCESS);
            }
        }
    }


}
