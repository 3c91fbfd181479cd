package app.eldanex.gui;

import t3.schedule.model.ItemType;

/**
 * Opens data masking for the selected collections or views.
 */
class MaskListener extends MenuRunListener
{
	MaskListener(ConnectionTree owner)
	{
		super(() -> owner.appWindow.runImportAction(ItemType.DATA_MASKING));
	}
}
