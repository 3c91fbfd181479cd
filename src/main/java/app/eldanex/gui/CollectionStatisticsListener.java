package app.eldanex.gui;

/**
 * Collection Statistics: the statistics of all collections of the selected database.
 */
class CollectionStatisticsListener extends MenuRunListener
{
	CollectionStatisticsListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.openAllStats());
	}
}
