package t3.utils.gui.layout;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Where a window opens over its parent window: centred (NONE), or at its left or right edge.
 */
public enum Placement {
    NONE,
    LEFT,
    RIGHT;

    private static final int MARGIN = 20;

    /**
     * @return the top-left corner for a window of the given size over the parent bounds
     */
    public Point locate(Rectangle parent, Point size) {
        int y = parent.y + Math.max(0, (parent.height - size.y) / 2);
        switch (this) {
        case LEFT:
            return new Point(parent.x + MARGIN, y);
        case RIGHT:
            return new Point(parent.x + parent.width - size.x - MARGIN, y);
        default:
            return new Point(parent.x + (parent.width - size.x) / 2, y);
        }
    }
}
