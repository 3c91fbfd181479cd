/*
 * On selection, has the owning ConnectionTree paste items, without using any detail of the event.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ResetViewAltListener extends SelectionAdapter
{
	final ConnectionTree owner;

	ResetViewAltListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{
		owner.pasteItems();
	}
}
