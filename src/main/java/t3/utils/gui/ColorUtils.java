package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

import t3.utils.gui.theming.Theme;

/**
 * Makes colours. They are not bound to a display, so they need no disposal.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    public static Color rgb(int red, int green, int blue) {
        return new Color(red, green, blue);
    }

    public static Color getColor(RGB rgb) {
        return new Color(rgb);
    }

    /** Like rgb, with each part held within 0..255. */
    public static Color rgbClamped(int red, int green, int blue) {
        return rgb(clamp(red), clamp(green), clamp(blue));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /** The theme's text colour, or the system's widget text colour. */
    public static Color getForeground() {
        return Theme.getColor("text", Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
    }

    /** The background that marks a drop target while something is dragged over it. */
    public static Color highlightBackground() {
        return Theme.getColor("highlight-background", Display.getDefault().getSystemColor(SWT.COLOR_LIST_SELECTION));
    }
}
