/*
 * On selection, calls editCollection on the owning ConnectionTree, without using any detail of the
 * event.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowLogsListener extends SelectionAdapter
{
	final ConnectionTree owner;

	ShowLogsListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{

		this.owner.editCollection();

	}
}
