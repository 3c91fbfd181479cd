/*
 * Each time its control gains focus, this listener has the owning ConnectionTree refresh the
 * application window.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class FocusRefreshListener extends FocusAdapter
{
	final ConnectionTree owner;

	FocusRefreshListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void focusGained(final FocusEvent event)
	{
		this.owner.refreshAppWindow();
	}
}
