package t3.eldanex.gui.resources;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.theming.ThemeColors;

/**
 * Holds the sidebar's vertical tabs; tabs placed in it draw their borders for a strip. Clicking
 * its empty part expands a collapsed sidebar.
 */
class TabStrip extends Composite {

    TabStrip(Sidebar sidebar, Composite parent, int style) {
        super(parent, style);
        setBackground(ThemeColors.getSidebarBackground());
        addListener(SWT.MouseUp, e -> {
            if (sidebar.isCollapsed()) {
                sidebar.expandSidebar();
            }
        });
    }
}
