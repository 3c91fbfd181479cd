package app.eldanex.gui;

/**
 * Show Collection Statistics: the statistics of all collections of the selected database.
 */
class ShowCollectionStatisticsListener extends MenuRunListener
{
	ShowCollectionStatisticsListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.openAllStats());
	}
}
