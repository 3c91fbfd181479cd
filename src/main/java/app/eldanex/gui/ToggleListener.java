package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ToggleListener extends SelectionAdapter
{
	final ConnectionTree owner;

	ToggleListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{
		// Open Map-Reduce for the selection of the owning tree.
		this.owner.openMapReduce();
	}
}
