package app.eldanex.gui;

import t3.eldanex.gui.gridfs.GridFsPanel;

/**
 * Adds files to the bucket of the GridFS view.
 */
class GridFsAddFileListener extends MenuRunListener
{
	GridFsAddFileListener(MainMenuBuilder owner)
	{
		super(() -> {
			GridFsPanel panel = owner.appWindow.getGridFsPanel(owner.documentHost);
			if (panel != null)
			{
				panel.addFile();
			}
		});
	}
}
