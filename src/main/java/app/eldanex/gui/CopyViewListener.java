package app.eldanex.gui;

/**
 * Copies the selected views.
 */
class CopyViewListener extends MenuRunListener
{
	CopyViewListener(ConnectionTree owner)
	{
		super(() -> owner.copyViews());
	}
}
