package app.eldanex.gui;

/**
 * Renames the selected collection, as the tree's item does.
 */
class RenameCollectionListener extends MenuRunListener
{
	RenameCollectionListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.onCollectionAction());
	}
}
