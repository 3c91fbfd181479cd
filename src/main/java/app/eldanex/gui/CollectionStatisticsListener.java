package app.eldanex.gui;

/**
 * Collection Statistics of the selected collection.
 */
class CollectionStatisticsListener extends MenuRunListener
{
	CollectionStatisticsListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.openCollectionStats());
	}
}
