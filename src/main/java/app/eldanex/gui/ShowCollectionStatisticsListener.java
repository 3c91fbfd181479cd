package app.eldanex.gui;

/**
 * Show Collection Statistics of the selected collection.
 */
class ShowCollectionStatisticsListener extends MenuRunListener
{
	ShowCollectionStatisticsListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.openCollectionStats());
	}
}
