/*
 * Menu selection handler that tells the application window's connection tree to copy its currently
 * selected items.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowMetaListener extends SelectionAdapter 
{	
	ShowMetaListener(MainMenuBuilder menuBuilder)
	{
		this.owner = menuBuilder;
	}
	final MainMenuBuilder owner;

	@Override
	public void widgetSelected(SelectionEvent e) 
	{
		owner.appWindow.getConnectionTree().copySelectedItems();
	}
}
