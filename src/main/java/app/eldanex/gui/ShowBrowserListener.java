/*
 * On selection, opens collection statistics through the owning ConnectionTree's application
 * window.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowBrowserListener extends SelectionAdapter
{
	final ConnectionTree owner;

	ShowBrowserListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{

		this.owner.appWindow.openCollectionStats();

	}
}
