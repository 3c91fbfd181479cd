package app.eldanex.gui;

import java.util.List;

import app.utils.connman.ViewInfo;
import t3.utils.opentree.ViewSource;

/**
 * Opens the selected view in a tab with a page size the user chooses.
 */
class OpenViewWithPageSizeListener extends MenuRunListener
{
	OpenViewWithPageSizeListener(ConnectionTree owner)
	{
		super(() -> {
			List<ViewSource> views = owner.getViewItems();
			if (views.size() == 1)
			{
				ViewSource view = views.get(0);
				owner.appWindow.openViewTabWithPageSize(view.getConnection(), view.getDatabaseName(), ViewInfo.fromDefinition(view.owner));
			}
		});
	}
}
