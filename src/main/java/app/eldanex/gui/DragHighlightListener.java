/*
 * Gives drop-target feedback on an owner. Entering a drag saves the owner's background and swaps
 * in a highlight colour; leaving restores that background, resets the link label to the theme's
 * link colour and clears the highlighted flag.
 */
package app.eldanex.gui;

import java.util.function.Consumer;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

import t3.utils.DropTargetHandler;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.theming.Theme;

/**
 * Highlights the owner's background while something is dragged over it.
 */
class DragHighlightListener extends DropTargetHandler
{
    private Color savedBackground;

    final ToolbarOwner owner;
    DragHighlightListener(ToolbarOwner owner, Control control, Consumer dropHandler)
    {
        super(control, dropHandler);
        this.owner = owner;
    }

    @Override
    public void dragEnter(DropTargetEvent event)
    {
        // The background is saved before it is replaced, because dragLeave restores exactly this
        // value.
        savedBackground = owner.getBackground();
        owner.setBackground(ColorUtils.highlightBackground());
        owner.highlighted = true;
    }

    @Override
    public void dragLeave(DropTargetEvent event)
    {
        super.dragLeave(event);
        owner.setBackground(savedBackground);
        owner.linkLabel.setForeground(Theme.getColor("links", ColorUtils.rgb(68, 128, 234)));
        owner.highlighted = false;
    }
}
