package app.eldanex.gui;

/**
 * Opens a direct connection to the selected replica set member.
 */
class OpenDirectConnectionListener extends MenuRunListener
{
	OpenDirectConnectionListener(ConnectionTree owner)
	{
		super(() -> owner.appWindow.openReplicaMemberConnection());
	}
}
