package app.eldanex.gui;

/**
 * Add GridFS Bucket: adds a bucket to the selected database, as the tree's item does.
 */
class AddGridFsBucketListener extends MenuRunListener
{
	AddGridFsBucketListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.addBucket());
	}
}
