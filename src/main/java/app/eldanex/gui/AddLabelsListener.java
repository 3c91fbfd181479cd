package app.eldanex.gui;

/**
 * Add Labels: the labels of an item are kept in its note, edited in the note dialog.
 */
class AddLabelsListener extends MenuRunListener
{
	AddLabelsListener(ConnectionTree owner)
	{
		super(() -> owner.editNote(owner.getSelectedItems().size() == 1
				&& ((t3.utils.opentree.DataSourceNode) owner.getSelectedItems().get(0)).getNote() != null));
	}
}
