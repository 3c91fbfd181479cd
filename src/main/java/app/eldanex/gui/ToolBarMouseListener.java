package app.eldanex.gui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Hides the tooltip of the global toolbar when an item is clicked.
 */
class ToolBarMouseListener extends MouseAdapter
{
	@Override
	public void mouseDown(MouseEvent e)
	{
		GlobalToolbarManager.hideTooltip();
	}
}
