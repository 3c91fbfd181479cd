package app.eldanex.gui;

/**
 * Add Bucket: adds to the selected database as Add GridFS Bucket does.
 */
class AddBucketListener extends MenuRunListener
{
	AddBucketListener(ConnectionTree owner)
	{
		super(() -> owner.appWindow.addBucket());
	}
}
