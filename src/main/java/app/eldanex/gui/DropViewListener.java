package app.eldanex.gui;

/**
 * Drops the selected views.
 */
class DropViewListener extends MenuRunListener
{
	DropViewListener(ConnectionTree owner)
	{
		super(() -> owner.appWindow.deleteDatabases());
	}
}
