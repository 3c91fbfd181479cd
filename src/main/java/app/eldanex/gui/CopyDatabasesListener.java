package app.eldanex.gui;

/**
 * Copies the selected databases for pasting into another server.
 */
class CopyDatabasesListener extends MenuRunListener
{
	CopyDatabasesListener(ConnectionTree owner)
	{
		super(() -> owner.copyDatabases());
	}
}
