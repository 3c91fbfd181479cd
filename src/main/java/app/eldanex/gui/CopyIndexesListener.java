package app.eldanex.gui;

/**
 * Copies the selected indexes.
 */
class CopyIndexesListener extends MenuRunListener
{
	CopyIndexesListener(ConnectionTree owner)
	{
		super(() -> owner.copyIndexes());
	}
}
