/*
 * Sets the tab's hovered flag on mouse enter and clears it on exit, redrawing so the paint
 * listener updates the background.
 */
package t3.eldanex.gui.resources;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;

class TabHoverTracker extends MouseTrackAdapter {
    final SidebarTab tab;

    TabHoverTracker(SidebarTab tab) {
        this.tab = tab;
    }

    public void mouseEnter(MouseEvent e) {
        tab.hovered = true;
        tab.redraw();
    }

    public void mouseExit(MouseEvent e) {
        tab.hovered = false;
        tab.redraw();
    }
}
