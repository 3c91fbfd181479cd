/*
 * On selection, calls openSelectedStoredFunctions on the owning ConnectionTree's application
 * window, ignoring the event details.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowToolsListener extends SelectionAdapter
{
	final ConnectionTree owner;

	ShowToolsListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void widgetSelected(final SelectionEvent event)
	{

		this.owner.appWindow.openSelectedStoredFunctions();

	}
}
