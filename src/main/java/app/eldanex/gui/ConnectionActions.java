package app.eldanex.gui;

/**
 * Hooks the server items of the File menu (Server Status Charts, Server Status, Server Build Info)
 * to the window; the per-host actions of a cluster refer to it.
 */
class ConnectionActions
{
	final MainMenuBuilder menu;

	ConnectionActions(MainMenuBuilder menu)
	{
		this.menu = menu;
		if (menu.serverStatusChartsItem != null)
		{
			menu.serverStatusChartsItem.addSelectionListener(new MenuServerStatusChartsListener(this));
		}
		menu.serverStatusItem.addSelectionListener(new MenuServerStatusListener(this));
		menu.serverBuildInfoItem.addSelectionListener(new MenuServerInfoListener(this));
	}
}
