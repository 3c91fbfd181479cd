package app.eldanex.gui;

/**
 * Opens a tab for the collection or view selected in the connection tree.
 */
class OpenCollectionTabListener extends MenuRunListener
{
	OpenCollectionTabListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.getConnectionTree().openCollectionView());
	}

	OpenCollectionTabListener(ConnectionTree owner)
	{
		super(() -> owner.openCollectionView());
	}
}
