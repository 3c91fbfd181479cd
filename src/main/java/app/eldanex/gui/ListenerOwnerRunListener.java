/*
 * On selection, asks the owning ConnectionTree to reload its currently selected item, ignoring the
 * event details.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ListenerOwnerRunListener extends SelectionAdapter
{
	final ConnectionTree owner;

	ListenerOwnerRunListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{
		owner.reloadSelectedItem();
	}
}
