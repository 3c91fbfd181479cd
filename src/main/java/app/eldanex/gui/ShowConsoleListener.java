/*
 * On selection, asks the owning ConnectionTree to open the aggregation editor, without using any
 * detail of the event.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowConsoleListener extends SelectionAdapter
{
	final ConnectionTree owner;

	ShowConsoleListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void widgetSelected(final SelectionEvent event)
	{

		this.owner.openAggregationEditor();
	}
}
