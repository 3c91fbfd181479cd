/*
 * Menu selection handler that asks the owner's application window to delete the nodes currently
 * selected in it.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ListRefreshListener extends SelectionAdapter 
{	
	ListRefreshListener(MainMenuBuilder menuBuilder)
	{
		this.owner = menuBuilder;
	}
	final MainMenuBuilder owner;

	@Override
	public void widgetSelected(SelectionEvent e) 
	{
		owner.appWindow.deleteSelectedNodes();
	}
}
