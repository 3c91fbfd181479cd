/*
 * On selection, calls openUsersForSelection on the owning ConnectionTree's application window.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowFilesListener extends SelectionAdapter
{
	final ConnectionTree owner;

	ShowFilesListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{
		this.owner.appWindow.openUsersForSelection();
	}
}
