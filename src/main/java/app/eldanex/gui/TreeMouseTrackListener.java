package app.eldanex.gui;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.widgets.Control;

/**
 * Leaving the connection tree for another part of the window closes the stats popup; moving into
 * the popup keeps it open.
 */
class TreeMouseTrackListener extends MouseTrackAdapter
{
	final ConnectionTree owner;

	TreeMouseTrackListener(ConnectionTree owner)
	{
		this.owner = owner;
	}

	@Override
	public void mouseExit(MouseEvent event)
	{
		Control target = owner.getDisplay().getCursorControl();
		if (target == null || target.getShell() == owner.getShell())
		{
			owner.closeStatsPopup();
		}
	}
}
