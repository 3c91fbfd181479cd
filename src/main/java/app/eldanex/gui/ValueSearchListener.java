package app.eldanex.gui;

/**
 * Search in...: searches values in the selected connection, database or collection.
 */
class ValueSearchListener extends MenuRunListener
{
	ValueSearchListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.openSearchInFocusedFolder());
	}

	ValueSearchListener(ConnectionTree owner)
	{
		super(() -> owner.openSearchDefault());
	}
}
