package app.eldanex.gui;

/**
 * Refreshes every open connection.
 */
class RefreshAllListener extends MenuRunListener
{
	RefreshAllListener(ConnectionTree owner)
	{
		super(() -> owner.refreshAll());
	}
}
