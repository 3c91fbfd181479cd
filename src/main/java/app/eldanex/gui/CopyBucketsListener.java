package app.eldanex.gui;

/**
 * Copies the buckets of the selected buckets folder.
 */
class CopyBucketsListener extends MenuRunListener
{
	CopyBucketsListener(ConnectionTree owner)
	{
		super(() -> owner.copyBucketGroup());
	}
}
