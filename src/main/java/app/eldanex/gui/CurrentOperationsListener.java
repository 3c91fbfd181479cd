package app.eldanex.gui;

/**
 * Current Operations of the selected connection, as the tree's item opens them.
 */
class CurrentOperationsListener extends MenuRunListener
{
	CurrentOperationsListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.getConnectionTree().reloadSelectedItem());
	}
}
