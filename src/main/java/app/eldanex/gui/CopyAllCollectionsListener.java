package app.eldanex.gui;

/**
 * Copy All Collections/Views/Buckets of the selected database.
 */
class CopyAllCollectionsListener extends MenuRunListener
{
	CopyAllCollectionsListener(ConnectionTree owner)
	{
		super(() -> owner.copyDatabaseCollections());
	}
}
