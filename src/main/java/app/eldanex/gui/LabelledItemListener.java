package app.eldanex.gui;

/**
 * Opens the stored functions of the selected database.
 */
class LabelledItemListener extends MenuRunListener
{
	LabelledItemListener(ConnectionTree owner)
	{
		super(() -> owner.resolveTarget());
	}
}
