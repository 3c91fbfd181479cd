/*
 * Menu selection handler that tells the application window's connection tree to copy indexes from
 * its current selection.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class StatsListener extends SelectionAdapter 
{	
	StatsListener(MainMenuBuilder menuBuilder)
	{
		this.owner = menuBuilder;
	}
	final MainMenuBuilder owner;

	@Override
	public void widgetSelected(SelectionEvent e) 
	{
		owner.appWindow.getConnectionTree().copyIndexes();
	}
}
