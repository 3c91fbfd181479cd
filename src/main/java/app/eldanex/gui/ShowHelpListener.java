/*
 * On selection, opens database statistics through the owning ConnectionTree's application window.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowHelpListener extends SelectionAdapter
{
	final ConnectionTree owner;

	ShowHelpListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{
		this.owner.appWindow.openDatabaseStats();
	}
}
