package t3.utils.gui;

import java.util.function.Supplier;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * A tooltip of styled text shown while the pointer is over a control, or over a part of it
 * (a tab item) given by a bounds supplier.
 */
public class DescriptionTooltip extends ToolTip {

    private StyledString description;
    private Supplier<Rectangle> bounds;
    private Font font;

    public DescriptionTooltip(Control control) {
        super(control, ToolTip.NO_RECREATE, false);
    }

    public boolean hasDescription() {
        return description != null && description.length() > 0;
    }

    public StyledString getStyledText() {
        return description;
    }

    public void setBoundsSupplier(Supplier<Rectangle> bounds) {
        this.bounds = bounds;
    }

    /** Sets the text; the tab item, if given, loses its plain tooltip so only this one shows. */
    public void setDescription(StyledString description, CTabItem item) {
        this.description = description;
        if (item != null && hasDescription()) {
            item.setToolTipText(null);
        }
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void dispose() {
        hide();
        deactivate();
    }

    @Override
    protected boolean shouldCreateToolTip(Event event) {
        return hasDescription() && (bounds == null || bounds.get().contains(event.x, event.y))
                && super.shouldCreateToolTip(event);
    }

    @Override
    protected Composite createToolTipContentArea(Event event, Composite parent) {
        StyledText text = new StyledText(parent, SWT.READ_ONLY | SWT.MULTI);
        text.setMargins(6, 4, 6, 4);
        text.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        text.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
        if (font != null) {
            text.setFont(font);
        }
        text.setText(description.getString());
        text.setStyleRanges(description.getStyleRanges());
        return text;
    }
}
