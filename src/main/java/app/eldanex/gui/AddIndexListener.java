package app.eldanex.gui;

/**
 * Add Index: opens the index manager of the selected collection.
 */
class AddIndexListener extends MenuRunListener
{
	AddIndexListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.openIndexManagerForSelection());
	}
}
