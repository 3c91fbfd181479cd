package app.eldanex.gui;

/**
 * Edit Index: opens the selected index in the index manager.
 */
class EditIndexListener extends MenuRunListener
{
	EditIndexListener(ConnectionTree owner)
	{
		super(() -> owner.appWindow.closeSelectedIndex());
	}
}
