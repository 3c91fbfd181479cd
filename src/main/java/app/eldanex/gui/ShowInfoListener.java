/*
 * Menu selection handler that asks the owner's application window to open index properties for the
 * current selection.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowInfoListener extends SelectionAdapter 
{	
	ShowInfoListener(MainMenuBuilder menuBuilder)
	{
		this.owner = menuBuilder;
	}
	final MainMenuBuilder owner;

	@Override
	public void widgetSelected(SelectionEvent e) 
	{
		owner.appWindow.openIndexPropertiesFromSelection();
	}
}
