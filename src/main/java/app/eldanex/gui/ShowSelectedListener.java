/*
 * Menu selection handler that opens map-reduce, through the application window, in the folder
 * focused in the owner's document host.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowSelectedListener extends SelectionAdapter
{	
	ShowSelectedListener(MainMenuBuilder menuBuilder)
	{
		this.owner = menuBuilder;
	}
	final MainMenuBuilder owner;

	@Override
	public void widgetSelected(SelectionEvent e) 
	{
		owner.appWindow.openMapReduce(owner.documentHost.getFocusedFolder());
	}
}
