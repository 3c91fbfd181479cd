/*
 * Adds a hover highlight to the drop handling of its base class. dragEnter stores the highlighted
 * composite's current background and swaps in the highlight colour, and dragLeave puts the stored
 * colour back.
 */
package t3.eldanex.gui.reschema;

import java.util.function.Consumer;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import t3.utils.DropTargetHandler;
import t3.utils.gui.ColorUtils;

/**
 * Takes connection-tree nodes dropped on the unit table and highlights the table while they hover.
 */
class UnitDropListener extends DropTargetHandler
{
	final ReschemaTab tab;
	final Composite highlighted;
	/**
	 * Set on each dragEnter; dragLeave relies on it having run first.
	 */
	private Color background;

	UnitDropListener(ReschemaTab tab, Control control, Consumer dropHandler, Composite highlighted)
	{
		super(control, dropHandler);
		this.tab = tab;
		this.highlighted = highlighted;
	}

	@Override
	public void dragEnter(DropTargetEvent event)
	{
		super.dragEnter(event);
		background = highlighted.getBackground();
		highlighted.setBackground(ColorUtils.highlightBackground());
	}

	@Override
	public void dragLeave(DropTargetEvent event)
	{
		highlighted.setBackground(background);
	}
}
