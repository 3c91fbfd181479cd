package app.eldanex.gui;

import t3.schedule.model.ItemType;

/**
 * Opens Reschema for the selected collection.
 */
class ReschemaListener extends MenuRunListener
{
	ReschemaListener(ConnectionTree owner)
	{
		super(() -> owner.appWindow.runImportAction(ItemType.RESCHEMA));
	}
}
