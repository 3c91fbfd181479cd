package app.eldanex.gui;

/**
 * Manage Roles of the selected database.
 */
class RolesListener extends MenuRunListener
{
	RolesListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.openRolesTabFromSelection());
	}
}
