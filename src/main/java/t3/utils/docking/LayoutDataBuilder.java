/*
 * Wraps one GridData that every setter changes in place and build returns, so one builder should
 * give data to one control. Unlike LayoutBuilder, setters store values directly, with no
 * SWT.DEFAULT passthrough.
 */
package t3.utils.docking;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

/**
 * Fluent builder of a {@link GridData}.
 */
public final class LayoutDataBuilder {

    private final GridData data;

    private LayoutDataBuilder(GridData data) {
        this.data = data;
    }

    /** Fills its cell both ways and grabs no extra space. */
    public static LayoutDataBuilder create() {
        // FILL alignment both ways stretches the control to its cell, but with grab false the cell
        // itself does not widen.
        return new LayoutDataBuilder(new GridData(SWT.FILL, SWT.FILL, false, false));
    }

    /** SWT's defaults: at the start of the cell, centred vertically. */
    public static LayoutDataBuilder swtDefaults() {
        return new LayoutDataBuilder(new GridData());
    }

    public LayoutDataBuilder grab(boolean horizontal, boolean vertical) {
        data.grabExcessHorizontalSpace = horizontal;
        data.grabExcessVerticalSpace = vertical;
        return this;
    }

    public LayoutDataBuilder align(int horizontal, int vertical) {
        data.horizontalAlignment = horizontal;
        data.verticalAlignment = vertical;
        return this;
    }

    public LayoutDataBuilder span(int columns, int rows) {
        data.horizontalSpan = columns;
        data.verticalSpan = rows;
        return this;
    }

    public LayoutDataBuilder hint(int width, int height) {
        // SWT.DEFAULT here is GridData's own way of saying no hint for that side.
        data.widthHint = width;
        data.heightHint = height;
        return this;
    }

    public LayoutDataBuilder minSize(int width, int height) {
        // Minimums only take effect when the matching grab flag is set.
        data.minimumWidth = width;
        data.minimumHeight = height;
        return this;
    }

    public LayoutDataBuilder indent(int horizontal, int vertical) {
        data.horizontalIndent = horizontal;
        data.verticalIndent = vertical;
        return this;
    }

    public GridData build() {
        return data;
    }
}
