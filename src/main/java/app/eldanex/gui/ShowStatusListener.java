package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowStatusListener extends SelectionAdapter
{
	final ConnectionTree owner;

	ShowStatusListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{

		// Deletes a collection through the app window, which picks the target itself rather than
		// taking it from the event.
		this.owner.appWindow.deleteCollection();

	}
}
