/*
 * Task callback that updates the index manager view after an index task finishes. It first looks
 * up the collection node in the connection tree for the view's connection, database and
 * collection. On failure it shows the error, removes the index from the view's tree and refreshes
 * the collection's index node. On success it hides the index node using the index settings. For a
 * flagged collection it then fires a time-series modification event; otherwise it removes the
 * index from the tree, and it lays out the content panel again in both cases.
 */
package t3.eldanex.gui.index;

import t3.eldanex.gui.index.model.IndexWrapper;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.opentree.CollectionNode;
import t3.utils.tasks.ui.TaskCallback;

class IndexUpdateRunnable
	extends TaskCallback
{
    final IndexManagerView owner;
    final IndexWrapper index;

    IndexUpdateRunnable(IndexManagerView _owner, IndexWrapper _index)
    {
        owner = _owner;
        index = _index;
    }

    @Override
    public void run()
    {
		CollectionNode collection = owner.appWindow.getController().findNode(owner.connection, owner.databaseName, owner.collectionName);
    	if (hasFailed())
	    {
            MessageDialogs.showError(owner.getShell(), "Index hide error", errorMessage);
   			owner.removeFromTree(index.getName());

			owner.treeUpdater.refreshIndexNode(collection);
	    }
	    else
	    {
			var settings = index.getSettings();
			owner.treeUpdater.hideIndexNode(collection, settings);

			// findNode may return null, which is handled like an unflagged collection, so the
			// index is simply removed from the tree.
			if (null != collection && collection.getFlag())
				IndexChangeNotifier.getInstance().fireEvent(IndexEventType.TIMESERIES_INDEX_MODIFIED);
			else
				owner.removeFromTree(index.getName());
				
			owner.contentPanel.layout(true, true);
		}
    }
}
