package app.eldanex.gui;

/**
 * Manage Users of the selected database.
 */
class UsersListener extends MenuRunListener
{
	UsersListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.openUsersForSelection());
	}
}
