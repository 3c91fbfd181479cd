package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowHistoryListener extends SelectionAdapter
{
	final ConnectionTree owner;

	ShowHistoryListener(ConnectionTree owner)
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
