package app.eldanex.gui;

/**
 * Add View: creates a view on a collection of the selected database.
 */
class AddViewListener extends MenuRunListener
{
	AddViewListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.addView());
	}
}
