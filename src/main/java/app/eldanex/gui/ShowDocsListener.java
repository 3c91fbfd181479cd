/*
 * On selection, calls deleteCollections on the owning ConnectionTree's application window.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowDocsListener extends SelectionAdapter
{
	final ConnectionTree owner;

	ShowDocsListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{

		this.owner.appWindow.deleteCollections();

	}
}
