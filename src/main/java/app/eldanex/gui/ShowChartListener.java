/*
 * On selection, calls copyNames on the owning ConnectionTree, without using any detail of the
 * event.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowChartListener extends SelectionAdapter
{
	final ConnectionTree owner;

	ShowChartListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{
		this.owner.copyNames();

	}
}
