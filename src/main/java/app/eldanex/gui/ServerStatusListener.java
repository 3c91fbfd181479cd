package app.eldanex.gui;

/**
 * Server Status of the selected connection.
 */
class ServerStatusListener extends MenuRunListener
{
	ServerStatusListener(ConnectionTree owner)
	{
		super(() -> owner.appWindow.openServerStatus());
	}
}
