/*
 * Returns the pane background colours: the custom theme's palette entry, or the system widget
 * background under the operating system styling.
 */
package t3.utils.gui.theming;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Theme colours of the sidebar panes.
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    public static Color backgroundColor() {
        return Theme.getColor("primary-background", Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
    }

    public static Color getSidebarBackground() {
        return Theme.getColor("sidebar-background", Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
    }
}
