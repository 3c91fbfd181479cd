package app.eldanex.gui;

/**
 * Copies the views of the selected views folder.
 */
class CopyViewsListener extends MenuRunListener
{
	CopyViewsListener(ConnectionTree owner)
	{
		super(() -> owner.copyViews2());
	}
}
