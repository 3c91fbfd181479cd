/*
 * Base composite for sidebar tabs that paints its border and background from state. A tab counts
 * as selected when its selected flag is set or the isSelected supplier returns true. Otherwise the
 * hovered flag from TabHoverTracker picks the background. setSelected and the hover tracker only
 * change flags and redraw; the paint listener does the rest.
 */
package t3.eldanex.gui.resources;

import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import app.eldanex.gui.AppWindow;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.ColorUtils;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeColors;

/**
 * A clickable "tabs" for the sidebar with labels like "Operations" which change
 * the content next to them.
 */
public abstract class SidebarTab extends Composite {

    protected final Cursor cursor;
    protected boolean selected;
    boolean hovered = false;

    public SidebarTab(Composite parent, Supplier isSelected, int none) {
        super(parent, none);

        setLayout(LayoutBuilder.fillDefaults().margins(0, 1, 1, 1).build());

        this.cursor = new Cursor(WidgetUtils.getDisplay(), SWT.CURSOR_HAND);
        setCursor(cursor);
        addMouseTrackListener(createHoverTracker());
        addPaintListener(e -> {
            boolean isInTabStrip = parent == AppWindow.getInstance().getNavigator().getTabStrip();
            // The supplier is raw, so it must return a non-null Boolean or the cast or unboxing
            // fails.
            boolean selectedOrOpen = selected || (boolean) isSelected.get();
                // The first border flag is an exclusive or: a selected tab outside the tab strip,
                // or an unselected one inside it, gets that edge. For example, a selected tab in
                // the strip gets none.
                WidgetUtils.drawBorder(e.gc,
                        this,
                        Theme.getColor("smooth-border", Display.getDefault().getSystemColor(SWT.COLOR_GRAY)),
                        (selectedOrOpen && ! isInTabStrip) || (! selectedOrOpen && isInTabStrip),
                        selectedOrOpen,
                        false,
                        ! selectedOrOpen);

            if (selectedOrOpen) {
                this.setBackground(Theme.getColor("primary-background", WidgetUtils.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND)));
            } else if (hovered) {
                this.setBackground(Theme.getColor("tab-non-selection-hover-background", ColorUtils.rgb(247, 247, 247)));
            } else {
                this.setBackground(ThemeColors.getSidebarBackground());
            }

        });
    }

    protected MouseTrackAdapter createHoverTracker() {
        return new TabHoverTracker(this);
    }

    @Override
    public void setBackground(Color color) {
        super.setBackground(color);
        for (Control ch : this.getChildren()) {
            ch.setBackground(color);
        }
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        redraw();
    }
}
