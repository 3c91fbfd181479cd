package app.eldanex.gui;

import t3.utils.opentree.CollectionHistoryNode;

/**
 * Opens the history of deleted documents of the collection.
 */
class OpenCollectionHistoryListener extends MenuRunListener
{
	OpenCollectionHistoryListener(ConnectionTree owner, CollectionHistoryNode node)
	{
		super(() -> owner.appWindow.openCollectionHistory(node.getCollection()));
	}
}
