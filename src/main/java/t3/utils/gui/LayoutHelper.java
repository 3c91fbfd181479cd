package t3.utils.gui;

import org.eclipse.swt.layout.GridLayout;

/**
 * Makes the grid layouts of forms.
 */
public final class LayoutHelper {

    private LayoutHelper() {
    }

    /** A grid of the given number of columns of their own widths. */
    public static GridLayout gridLayout(int columns) {
        return new GridLayout(columns, false);
    }
}
