/*
 * Runs a caller-supplied action on each selection. The ConnectionTree owner is stored, but the
 * handler uses only the action.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunnableActionListener extends SelectionAdapter
{
	final ConnectionTree owner;

	final Runnable action;

	RunnableActionListener(final ConnectionTree owner, final Runnable action)
	{
		this.owner = owner;
		this.action = action;
	}

	@Override
	public void widgetSelected(final SelectionEvent event)
	{

		this.action.run();
	}
}
