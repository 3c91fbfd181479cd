/*
 * Both the menu and tree constructors run appWindow.dropBuckets, which finds its targets when
 * clicked.
 */
package app.eldanex.gui;

/**
 * Drops the selected GridFS buckets.
 */
class DropBucketListener extends MenuRunListener
{
	DropBucketListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.dropBuckets());
	}

	DropBucketListener(ConnectionTree owner)
	{
		super(() -> owner.appWindow.dropBuckets());
	}
}
