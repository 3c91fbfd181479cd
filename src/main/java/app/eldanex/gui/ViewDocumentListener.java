/*
 * Menu selection handler that asks the owner's application window to close the index that is
 * currently selected.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ViewDocumentListener extends SelectionAdapter
{	
	ViewDocumentListener(MainMenuBuilder menuBuilder)
	{
		this.owner = menuBuilder;
	}
	final MainMenuBuilder owner;

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		owner.appWindow.closeSelectedIndex();
	}
}
