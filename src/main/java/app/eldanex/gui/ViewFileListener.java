package app.eldanex.gui;

import t3.eldanex.gui.gridfs.GridFsPanel;

/**
 * Views the file selected in the GridFS view.
 */
class ViewFileListener extends MenuRunListener
{
	ViewFileListener(MainMenuBuilder owner)
	{
		super(() -> {
			GridFsPanel panel = owner.appWindow.getGridFsPanel(owner.documentHost);
			if (panel != null)
			{
				panel.viewFile();
			}
		});
	}
}
