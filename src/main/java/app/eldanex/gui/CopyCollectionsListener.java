package app.eldanex.gui;

/**
 * Copies the collections of the selected collections folder.
 */
class CopyCollectionsListener extends MenuRunListener
{
	CopyCollectionsListener(ConnectionTree owner)
	{
		super(() -> owner.copyCollectionGroup());
	}
}
