/*
 * Background task that changes whether one index on the owner's current collection is hidden, by
 * delegating to the tree updater. It passes the inverse of visible because the updater takes a
 * hidden flag.
 */
package t3.eldanex.gui.index;

import t3.eldanex.gui.index.model.IndexWrapper;
import t3.utils.tasks.ui.BackgroundTask;

class IndexVisibilityTask
	extends BackgroundTask
{
	final IndexManagerView owner;
	final IndexWrapper index;
	final boolean visible;

	IndexVisibilityTask(IndexManagerView _owner, IndexWrapper _index, boolean _visible)
	{

		owner = _owner;
		index = _index;
		visible = _visible;
	}

	@Override
	public void execute()
	{
		owner.treeUpdater.setIndexHidden(owner.connection, owner.databaseName, owner.collectionName, index.getName(), !visible);
	}
}
