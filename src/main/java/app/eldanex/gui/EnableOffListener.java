/*
 * Menu selection handler that calls setLogIndexHidden with false on the owner's application
 * window, so the log index is not hidden.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class EnableOffListener extends SelectionAdapter
{
	EnableOffListener(MainMenuBuilder owner)
	{
		this.owner = owner;
	}
	final MainMenuBuilder owner;

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		owner.appWindow.setLogIndexHidden(false);
	}
}
