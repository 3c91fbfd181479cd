package app.eldanex.gui;

import t3.utils.RecentAction;
import t3.utils.ao.tabs.DTabItem;

/**
 * Saves the selected tab's content to a new file.
 */
class SaveFileAsListener extends MenuRunListener
{
	SaveFileAsListener(MainMenuBuilder owner)
	{
		super(() -> {
			DTabItem tab = owner.documentHost.getSelectedTab();
			if (tab != null && tab.getTabControl() instanceof RecentAction)
			{
				owner.appWindow.saveAs((RecentAction) tab.getTabControl());
			}
		});
	}
}
