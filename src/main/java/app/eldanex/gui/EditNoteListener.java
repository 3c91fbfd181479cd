package app.eldanex.gui;

import t3.utils.opentree.DataSourceNode;

/**
 * Adds or edits the note of the node.
 */
class EditNoteListener extends MenuRunListener
{
	EditNoteListener(ConnectionTree owner, DataSourceNode node)
	{
		super(() -> owner.editNote(node.getNote() != null));
	}
}
