/*
 * Menu selection handler that tells the application window's connection tree to export the
 * connections currently selected in it.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowStatsListener extends SelectionAdapter 
{	
	ShowStatsListener(MainMenuBuilder menuBuilder)
	{
		this.owner = menuBuilder;
	}
	final MainMenuBuilder owner;

	@Override
	public void widgetSelected(SelectionEvent e) 
	{
		owner.appWindow.getConnectionTree().exportSelectedConnections();
	}
}
