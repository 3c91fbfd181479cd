package app.eldanex.gui;

/**
 * Disconnects the connections of the selected nodes.
 */
class DisconnectSelectedListener extends MenuRunListener
{
	DisconnectSelectedListener(ConnectionTree owner)
	{
		super(() -> owner.refreshMenuItems());
	}
}
