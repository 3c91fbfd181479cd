/*
 * On selection, calls copyCollections on the owning ConnectionTree, without using any detail of
 * the event.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowFilterListener extends SelectionAdapter
{
	final ConnectionTree owner;

	ShowFilterListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{
		this.owner.copyCollections();

	}
}
