package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * A new selection in the connection tree updates the toolbar and records the selected database or
 * collection.
 */
class TreeSelectionListener extends SelectionAdapter
{
	final ConnectionTree owner;

	TreeSelectionListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent event)
	{
		owner.refreshAppWindow();
		owner.logSelectedDocumentCount();
	}
}
