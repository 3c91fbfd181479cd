package app.eldanex.gui;

import t3.eldanex.gui.gridfs.GridFsPanel;

/**
 * Renames the file selected in the GridFS view.
 */
class RenameFileListener extends MenuRunListener
{
	RenameFileListener(MainMenuBuilder owner)
	{
		super(() -> {
			GridFsPanel panel = owner.appWindow.getGridFsPanel(owner.documentHost);
			if (panel != null)
			{
				panel.renameFile();
			}
		});
	}
}
