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
		// Opens the history tab in the owning tree, and the event is ignored.
		this.owner.openHistoryTab();

	}

}
