package app.eldanex.gui;

/**
 * Copies the selected system collections.
 */
class CopyCollectionNodeListener extends MenuRunListener
{
	CopyCollectionNodeListener(ConnectionTree owner)
	{
		super(() -> owner.copySystemCollections());
	}
}
