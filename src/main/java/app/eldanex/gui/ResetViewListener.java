/*
 * On selection, has the owning ConnectionTree paste items, without using any detail of the event.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ResetViewListener extends SelectionAdapter
{
	final ConnectionTree owner;

	ResetViewListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{
		this.owner.pasteItems();
	}
}
