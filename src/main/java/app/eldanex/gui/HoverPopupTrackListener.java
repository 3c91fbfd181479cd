package app.eldanex.gui;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

class HoverPopupTrackListener extends MouseTrackAdapter {
    /**
     * Parent object owning this listener.
     */
    final HoverPopup popup;

    /**
     * Listen to mouse events on the popup.
     *
     * @param p The parent object.
     */
    HoverPopupTrackListener(HoverPopup p) {
        popup = p;
    }

    /**
     * This also fires when the pointer moves from the shell onto one of its own labels. Only
     * leaving all three controls closes the popup.
     */
    public void mouseExit(MouseEvent e) {
        // asyncExec defers disposal until this event handler has returned.
        Control c = Display.getCurrent().getCursorControl();
        if (c != popup.shell && c != popup.textLabel && c != popup.linkLabel) {
            // The pointer left the popup and its labels, so close it.
            Display.getCurrent().asyncExec(() -> popup.dispose());
        }
    }
}
