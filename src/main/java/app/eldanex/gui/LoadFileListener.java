package app.eldanex.gui;

import t3.utils.RecentAction;
import t3.utils.ao.tabs.DTabItem;

/**
 * Loads a file into the selected tab, when the tab keeps its content in files.
 */
class LoadFileListener extends MenuRunListener
{
	LoadFileListener(MainMenuBuilder owner)
	{
		super(() -> {
			DTabItem tab = owner.documentHost.getSelectedTab();
			if (tab != null && tab.getTabControl() instanceof RecentAction)
			{
				owner.appWindow.openDocument((RecentAction) tab.getTabControl());
			}
		});
	}
}
