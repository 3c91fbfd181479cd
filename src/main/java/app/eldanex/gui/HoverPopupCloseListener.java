package app.eldanex.gui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Closes the popup at once when the mouse is pressed over its text label.
 */
class HoverPopupCloseListener extends MouseAdapter {
    /**
     * Parent object owning this listener.
     */
    final HoverPopup popup;

    /**
     * Listen to mouse events on a hover popup.
     *
     * @param p The parent object.
     */
    HoverPopupCloseListener(HoverPopup p) {
        popup = p;
    }

    @Override
    public void mouseDown(MouseEvent e) {
        popup.dispose();
    }
}
