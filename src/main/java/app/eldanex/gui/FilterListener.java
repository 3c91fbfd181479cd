/*
 * Menu selection handler that opens an aggregation, through the application window, in the folder
 * currently focused in the owner's document host.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class FilterListener extends SelectionAdapter 
{	
	FilterListener(MainMenuBuilder menuBuilder)
	{
		this.owner = menuBuilder;
	}
	final MainMenuBuilder owner;

	@Override
	public void widgetSelected(SelectionEvent e) 
	{
		owner.appWindow.openAggregationInFolder(owner.documentHost.getFocusedFolder());
	}
}
