package app.eldanex.gui;

/**
 * Add / Edit Stored Functions of the selected database.
 */
class StoredFunctionsListener extends MenuRunListener
{
	StoredFunctionsListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.openSelectedStoredFunctions());
	}
}
