/*
 * Menu selection handler that calls setLogIndexHidden with true on the owner's application window,
 * so the log index is hidden.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class EnableOnListener extends SelectionAdapter
{
	EnableOnListener(MainMenuBuilder owner)
	{
		this.owner = owner;
	}
	final MainMenuBuilder owner;

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		owner.appWindow.setLogIndexHidden(true);
	}
}
