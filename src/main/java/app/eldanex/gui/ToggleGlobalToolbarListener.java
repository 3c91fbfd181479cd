package app.eldanex.gui;

/**
 * Shows or hides the global toolbar.
 */
class ToggleGlobalToolbarListener extends MenuRunListener
{
	ToggleGlobalToolbarListener(MainMenuBuilder owner)
	{
		super(() -> GlobalToolbarManager.toggleToolBar());
	}
}
