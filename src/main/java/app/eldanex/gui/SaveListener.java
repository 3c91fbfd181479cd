/*
 * On selection, asks the owning ConnectionTree to refresh its tree, without using any detail of
 * the event.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SaveListener extends SelectionAdapter
{
	final ConnectionTree owner;

	SaveListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{

		this.owner.refreshTree();
	}
}
