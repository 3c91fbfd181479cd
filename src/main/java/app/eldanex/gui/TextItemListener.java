package app.eldanex.gui;

/**
 * Add Collection to the selected database.
 */
class TextItemListener extends MenuRunListener
{
	TextItemListener(ConnectionTree owner)
	{
		super(() -> owner.appWindow.deleteCollection());
	}
}
