/*
 * Menu selection handler that asks the owner's application window to rebuild its selected index
 * when the item is chosen.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class CloseWindowListener2 extends SelectionAdapter 
{	
	CloseWindowListener2(MainMenuBuilder menuBuilder)
	{
		this.owner = menuBuilder;
	}
	final MainMenuBuilder owner;

	@Override
	public void widgetSelected(SelectionEvent e) 
	{
		owner.appWindow.rebuildSelectedIndex();;
	}
}
