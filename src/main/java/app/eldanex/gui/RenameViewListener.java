package app.eldanex.gui;

/**
 * Rename View: the view counterpart of Rename Collection.
 */
class RenameViewListener extends MenuRunListener
{
	RenameViewListener(ConnectionTree owner)
	{
		super(() -> owner.appWindow.onViewAction());
	}
}
