package app.eldanex.gui;

/**
 * Pastes the copied collections into the selected connection.
 */
class NmSelectionListener extends MenuRunListener
{
	NmSelectionListener(ConnectionTree owner)
	{
		super(() -> owner.pasteItems());
	}
}
