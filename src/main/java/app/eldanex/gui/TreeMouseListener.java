package app.eldanex.gui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * A click on a node of the connection tree shows its stats popup.
 */
class TreeMouseListener extends MouseAdapter
{
	final ConnectionTree owner;

	TreeMouseListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void mouseDown(MouseEvent event)
	{
		owner.onMouseDown(event);
	}
}
