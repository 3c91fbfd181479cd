package app.eldanex.gui;

/**
 * Copies the selected GridFS buckets for pasting.
 */
class CopyBucketListener extends MenuRunListener
{
	CopyBucketListener(MainMenuBuilder owner)
	{
		super(() -> owner.appWindow.getConnectionTree().copyBuckets());
	}

	CopyBucketListener(ConnectionTree owner)
	{
		super(() -> owner.copyBuckets());
	}
}
