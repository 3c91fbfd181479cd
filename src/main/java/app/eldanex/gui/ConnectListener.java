package app.eldanex.gui;

/**
 * Connect: opens the connection manager to pick a connection.
 */
class ConnectListener extends MenuRunListener
{
	ConnectListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.getController().showConnectionManager(true));
	}

	ConnectListener(ConnectionTree owner)
	{
		super(() -> owner.appWindow.getController().showConnectionManager(true));
	}
}
