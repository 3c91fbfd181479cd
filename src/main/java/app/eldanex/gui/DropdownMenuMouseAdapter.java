/*
 * Opens a given pop-up menu on mouse down, placed directly under the owner's anchor control.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;

class DropdownMenuMouseAdapter extends MouseAdapter
{
    final Menu dropdownMenu;

    final ToolbarOwner owner;
    DropdownMenuMouseAdapter(ToolbarOwner owner, Menu dropdownMenu)
    {
        this.owner = owner;
        this.dropdownMenu = dropdownMenu;
    }

    public void mouseDown(MouseEvent event)
    {
        // The bounds are relative to the parent, so the top-left corner is converted to screen
        // coordinates through the parent, and the menu is then moved down by the control's height
        // to sit at its bottom-left.
        Rectangle rect = owner.anchorControl.getBounds();
        Point pt = owner.anchorControl.getParent().toDisplay(new org.eclipse.swt.graphics.Point(rect.x, rect.y));
        dropdownMenu.setLocation(pt.x, pt.y + rect.height);
        dropdownMenu.setVisible(true);
    }
}
