package app.eldanex.gui;

/**
 * Opens a tab for the selected view.
 */
class OpenViewTabListener extends MenuRunListener
{
	OpenViewTabListener(ConnectionTree owner)
	{
		super(() -> owner.openSelectedView());
	}
}
