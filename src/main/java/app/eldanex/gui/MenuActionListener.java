/*
 * Runs the action of its MenuActionItem each time the matching menu item is selected.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class MenuActionListener extends SelectionAdapter
{
	final MenuActionItem item;

	MenuActionListener(MenuActionItem item)
	{
		this.item = item;
	}

	@Override
	public void widgetSelected(SelectionEvent event)
	{
		item.action.run();
	}
}
