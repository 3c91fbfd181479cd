/*
 * On selection, asks the owning ConnectionTree's application window to reload the current
 * selection.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OpenWindowListener extends SelectionAdapter
{
	final ConnectionTree owner;

	OpenWindowListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{

		this.owner.appWindow.reloadSelection();
	}
}
