package app.eldanex.gui;

import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.widgets.Display;

/**
 * Refreshes the tree view after both expand and collapse. asyncExec defers the refresh to a later
 * pass of the display's event loop.
 */
class TreeRefreshListener implements TreeListener
{
	final ConnectionTree owner;

	TreeRefreshListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void treeCollapsed(final TreeEvent event)
	{
		// refresh once the collapse has been processed
		this.owner.getTree().getDisplay().asyncExec(() -> owner.refreshTree(false));
	}

	@Override
	public void treeExpanded(final TreeEvent event)
	{
		// refresh once the expansion has been processed
		this.owner.getTree().getDisplay().asyncExec(() -> owner.refreshTree(false));
	}
}
