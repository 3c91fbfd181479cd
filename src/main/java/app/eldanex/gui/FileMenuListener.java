/*
 * Show listener of the File menu: each time the menu opens, it recomputes which items are enabled.
 * Its constructor wires the server items through ConnectionActions.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.docking.WidgetUtils;

/**
 * Enables the items of the File menu that need a connection when it opens. Creating it hooks the
 * menu's server items.
 */
class FileMenuListener extends MenuAdapter
{
	final MainMenuBuilder owner;
	final MenuItem addDatabaseItem;
	final MenuItem sqlImportItem;

	FileMenuListener(MainMenuBuilder owner, MenuItem addDatabaseItem, Menu menu, MenuItem sqlImportItem)
	{
		this.owner = owner;
		this.addDatabaseItem = addDatabaseItem;
		this.sqlImportItem = sqlImportItem;
		// Created only to add listeners to the server items; the instance is not kept.
		new ConnectionActions(owner);
	}

	@Override
	public void menuShown(MenuEvent e)
	{
		ConnectionTree tree = owner.appWindow.getConnectionTree();
		// The server items need both a ready owner and an active tree, while SQL import needs only
		// readiness.
		boolean connected = owner.isReady() && tree.isActive();
		WidgetUtils.setEnabled(addDatabaseItem, connected && tree.getConnectionsMenuState().hasSelection);
		WidgetUtils.setEnabled(sqlImportItem, owner.isReady());
		WidgetUtils.setEnabled(owner.serverStatusChartsItem, connected);
		WidgetUtils.setEnabled(owner.serverStatusItem, connected);
		WidgetUtils.setEnabled(owner.serverBuildInfoItem, connected);
	}
}
