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

		// Add GridFS Bucket: the app window picks the database from the tree selection.
		this.owner.appWindow.addBucket();

	}
}
