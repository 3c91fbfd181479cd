package app.eldanex.gui;

import t3.eldanex.gui.gridfs.GridFsPanel;

/**
 * Edits the meta data of the file selected in the GridFS view.
 */
class EditMetaDataListener extends MenuRunListener
{
	EditMetaDataListener(MainMenuBuilder owner)
	{
		super(() -> {
			GridFsPanel panel = owner.appWindow.getGridFsPanel(owner.documentHost);
			if (panel != null)
			{
				panel.editMetadata();
			}
		});
	}
}
