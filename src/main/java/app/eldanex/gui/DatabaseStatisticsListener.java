package app.eldanex.gui;

/**
 * Database Statistics of the selected database.
 */
class DatabaseStatisticsListener extends MenuRunListener
{
	DatabaseStatisticsListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.openDatabaseStats());
	}
}
