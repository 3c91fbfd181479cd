package t3.eldanex.gui.resources;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import t3.utils.docking.WidgetUtils;
import t3.utils.gui.theming.Theme;

/**
 * The sidebar's tab column. While the sidebar is collapsed it is all that shows, so it then draws
 * its own border.
 */
class CollapsibleArea extends Composite {

    CollapsibleArea(Composite parent, BooleanSupplier collapsed, int style) {
        super(parent, style);
        addPaintListener(e -> {
            if (collapsed.getAsBoolean()) {
                WidgetUtils.drawBorder(e.gc, this, Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)));
            }
        });
    }
}
