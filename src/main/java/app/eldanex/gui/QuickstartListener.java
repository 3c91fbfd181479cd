package app.eldanex.gui;

/**
 * Opens the Quickstart tab again.
 */
class QuickstartListener extends MenuRunListener
{
	QuickstartListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.redoQuickstart());
	}
}
