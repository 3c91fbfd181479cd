/*
 * On selection, calls handleCollectionSelection on the owning ConnectionTree's application window.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowIndexesListener extends SelectionAdapter
{
	final ConnectionTree owner;

	ShowIndexesListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{

		this.owner.appWindow.handleCollectionSelection();

	}
}
