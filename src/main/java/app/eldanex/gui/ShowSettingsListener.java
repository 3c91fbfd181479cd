/*
 * On selection, calls openRolesTabFromSelection on the owning ConnectionTree's application window.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowSettingsListener extends SelectionAdapter
{
	final ConnectionTree owner;

	ShowSettingsListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{
		this.owner.appWindow.openRolesTabFromSelection();

	}
}
