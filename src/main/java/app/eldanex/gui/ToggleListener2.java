/*
 * Menu selection handler that asks the owner's application window to open the view for the current
 * selection.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ToggleListener2 extends SelectionAdapter 
{	
	ToggleListener2(MainMenuBuilder menuBuilder)
	{
		this.owner = menuBuilder;
	}
	final MainMenuBuilder owner;

	@Override
	public void widgetSelected(SelectionEvent e) 
	{
		owner.appWindow.openSelectedView();
	}
}
