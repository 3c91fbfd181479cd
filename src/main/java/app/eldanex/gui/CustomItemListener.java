package app.eldanex.gui;

/**
 * Add Index: opens the index manager of the selected collection.
 */
class CustomItemListener extends MenuRunListener
{
	CustomItemListener(ConnectionTree owner)
	{
		super(() -> owner.appWindow.openIndexManagerForSelection());
	}
}
