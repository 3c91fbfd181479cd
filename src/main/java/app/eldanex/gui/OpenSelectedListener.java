/*
 * Menu selection handler that runs the application window's import action for its fixed item type
 * in the folder currently focused in the owner's document host.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.schedule.model.ItemType;

class OpenSelectedListener extends SelectionAdapter 
{	
	OpenSelectedListener(MainMenuBuilder menuBuilder, ItemType itemType)
	{
		this.owner = menuBuilder;
		// The item type is fixed at construction, so each type needs its own listener instance.
		this.item = itemType;
	}
	final ItemType item;
	final MainMenuBuilder owner;

	@Override
	public void widgetSelected(SelectionEvent e) 
	{
		owner.appWindow.runImportAction(item, owner.documentHost.getFocusedFolder());
	}
}
