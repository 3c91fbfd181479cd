package app.eldanex.gui;

/**
 * Server Build Info of the selected connection.
 */
class ServerBuildInfoListener extends MenuRunListener
{
	ServerBuildInfoListener(ConnectionTree owner)
	{
		super(() -> owner.appWindow.openServerInfo());
	}
}
