package app.eldanex.gui;

import t3.eldanex.gui.gridfs.GridFsPanel;

/**
 * Removes the files selected in the GridFS view.
 */
class GridFsRemoveFileListener extends MenuRunListener
{
	GridFsRemoveFileListener(MainMenuBuilder owner)
	{
		super(() -> {
			GridFsPanel panel = owner.appWindow.getGridFsPanel(owner.documentHost);
			if (panel != null)
			{
				panel.removeFile();
			}
		});
	}
}
