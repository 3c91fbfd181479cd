package app.eldanex.gui;

import t3.eldanex.gui.gridfs.GridFsPanel;

/**
 * Saves the files selected in the GridFS view to disk.
 */
class SaveToDiskListener extends MenuRunListener
{
	SaveToDiskListener(MainMenuBuilder owner)
	{
		super(() -> {
			GridFsPanel panel = owner.appWindow.getGridFsPanel(owner.documentHost);
			if (panel != null)
			{
				panel.saveFile();
			}
		});
	}
}
