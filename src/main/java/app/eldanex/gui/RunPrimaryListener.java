/*
 * On selection, asks the owning ConnectionTree to open its selected object, without using any
 * detail of the event.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunPrimaryListener extends SelectionAdapter
{
	final ConnectionTree owner;

	RunPrimaryListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{
		owner.openSelectedObject();
	}

}
