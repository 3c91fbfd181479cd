/*
 * Once added as a mouse listener on the styled text, a middle-button press attaches a move
 * listener that scrolls by the pointer's motion, and the release removes it.
 */
package t3.utils.docking;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Listener;

/**
 * Scrolls a styled text by dragging it with the middle mouse button.
 */
class StyledTextDragListener extends MouseAdapter {

    private final StyledText text;
    private final Listener move;
    private int lastX;
    private int lastY;

    StyledTextDragListener(StyledText text) {
        this.text = text;
        this.move = e -> {
            // Scrolls against the motion: dragging 10 pixels right lowers the horizontal offset by
            // 10. The last position is updated on each move so the deltas stay incremental.
            text.setHorizontalPixel(text.getHorizontalPixel() - (e.x - lastX));
            text.setTopPixel(text.getTopPixel() - (e.y - lastY));
            lastX = e.x;
            lastY = e.y;
        };
    }

    @Override
    public void mouseDown(MouseEvent e) {
        if (e.button == 2) {
            lastX = e.x;
            lastY = e.y;
            text.addListener(SWT.MouseMove, move);
        }
    }

    @Override
    public void mouseUp(MouseEvent e) {
        if (e.button == 2) {
            text.removeListener(SWT.MouseMove, move);
        }
    }
}
