package app.eldanex.gui;

/**
 * Hides the selected indexes, or unhides them when the menu was built for a hidden one.
 */
class ToggleIndexHiddenListener extends MenuRunListener
{
	ToggleIndexHiddenListener(ConnectionTree owner, DisplayOptions state)
	{
		super(() -> owner.appWindow.setLogIndexHidden(state.indexVisible));
	}
}
