package app.eldanex.gui;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;

/**
 * Shows the tooltip of the global toolbar item under the pointer when it rests there, and hides it
 * when the pointer leaves the toolbar for somewhere other than the tooltip.
 */
class ToolBarMouseTracker extends MouseTrackAdapter
{
	@Override
	public void mouseHover(MouseEvent e)
	{
		GlobalToolbarManager.showTooltip(e);
	}

	@Override
	public void mouseExit(MouseEvent e)
	{
		if (GlobalToolbarManager.tooltip != null && !GlobalToolbarManager.tooltip.isCursorInside())
		{
			GlobalToolbarManager.hideTooltip();
		}
	}
}
