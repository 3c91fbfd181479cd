package app.eldanex.gui;

/**
 * Drops the selected indexes.
 */
class DropIndexesListener extends MenuRunListener
{
	DropIndexesListener(ConnectionTree owner)
	{
		super(() -> owner.appWindow.deleteSelectedNodes());
	}
}
