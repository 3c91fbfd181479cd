package app.eldanex.gui;

/**
 * Removes the note of the selected node.
 */
class RemoveNoteListener extends MenuRunListener
{
	RemoveNoteListener(ConnectionTree owner)
	{
		super(() -> owner.clearNote());
	}
}
