package app.eldanex.gui;

/**
 * Add Database to the selected connection.
 */
class AddDatabaseListener extends MenuRunListener
{
	AddDatabaseListener(ConnectionTree owner)
	{
		super(() -> owner.appWindow.deleteItem());
	}
}
