/*
 * Menu action that saves the selected tab's control through the app window, but only when that
 * control is a RecentAction.
 */
package app.eldanex.gui;

import t3.utils.RecentAction;
import t3.utils.ao.tabs.DTabItem;

/**
 * Saves the selected tab's content to its file.
 */
class SaveFileListener extends MenuRunListener
{
	SaveFileListener(MainMenuBuilder owner)
	{
		super(() -> {
			DTabItem tab = owner.documentHost.getSelectedTab();
			// With no selected tab, or a control of another type, the action does nothing.
			if (tab != null && tab.getTabControl() instanceof RecentAction)
			{
				owner.appWindow.save((RecentAction) tab.getTabControl());
			}
		});
	}
}
