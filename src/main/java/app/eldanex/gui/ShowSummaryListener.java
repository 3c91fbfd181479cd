package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowSummaryListener extends SelectionAdapter
{
	final ConnectionTree owner;

	ShowSummaryListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{
		// Refresh Selected Item: refreshes the selected node of the owning tree.
		this.owner.refreshSelectedItem();

	}
}
