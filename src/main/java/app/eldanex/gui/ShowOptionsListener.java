/*
 * On selection, calls onCollectionAction on the owning ConnectionTree's application window.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ShowOptionsListener extends SelectionAdapter
{
	final ConnectionTree owner;

	ShowOptionsListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{

		this.owner.appWindow.onCollectionAction();

	}
}
