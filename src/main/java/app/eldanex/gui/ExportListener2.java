/*
 * Selection listener that asks its ConnectionTree to export the selected connections each time the
 * widget is selected.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ExportListener2 extends SelectionAdapter
{
	final ConnectionTree owner;

	ExportListener2(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{
		this.owner.exportSelectedConnections();
	}
}
