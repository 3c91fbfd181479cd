package app.eldanex.gui;

/**
 * Add Collection: adds a collection to the database selected in the connection tree.
 */
class AddCollectionListener extends MenuRunListener
{
	AddCollectionListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.addCollection());
	}
}
