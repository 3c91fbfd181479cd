package app.eldanex.gui;

/**
 * Opens the GridFS view of the selected bucket.
 */
class OpenGridFsViewListener extends MenuRunListener
{
	OpenGridFsViewListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.getConnectionTree().openSelected());
	}

	OpenGridFsViewListener(ConnectionTree owner)
	{
		super(() -> owner.openSelected());
	}
}
