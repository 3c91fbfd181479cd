/*
 * Menu selection handler that tells the application window's connection tree to open whatever
 * object is currently selected there.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ConnectionMenuListener extends SelectionAdapter 
{	
	ConnectionMenuListener(MainMenuBuilder menuBuilder)
	{
		this.owner = menuBuilder;
	}
	final MainMenuBuilder owner;

	@Override
	public void widgetSelected(SelectionEvent e) 
	{
		owner.appWindow.getConnectionTree().openSelectedObject();
	}
}
