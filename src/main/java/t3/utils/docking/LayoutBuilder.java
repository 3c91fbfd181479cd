/*
 * Each builder wraps one GridLayout that its setters change in place and build returns, so later
 * setter calls still alter a layout already handed out. Margin and spacing setters pass values
 * through or, while columns and equal width are set directly.
 */
package t3.utils.docking;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;

/**
 * Fluent builder of a {@link GridLayout}. A value of SWT.DEFAULT leaves that setting as it is.
 */
public final class LayoutBuilder {

    private final GridLayout layout = new GridLayout();

    private LayoutBuilder(int margin) {
        // Sets the uniform width and height margins; the per-side margins stay at GridLayout's
        // zero.
        layout.marginWidth = margin;
        layout.marginHeight = margin;
    }

    /** SWT's defaults: one column, 5 pixel margins and spacing. */
    public static LayoutBuilder create() {
        return new LayoutBuilder(5);
    }

    /** Like {@link #create()}, without margins. */
    public static LayoutBuilder fillDefaults() {
        return new LayoutBuilder(0);
    }

    public LayoutBuilder columns(int count) {
        layout.numColumns = count;
        return this;
    }

    public LayoutBuilder equalWidth(boolean equal) {
        layout.makeColumnsEqualWidth = equal;
        return this;
    }

    public LayoutBuilder margins(int width, int height) {
        // Example: on create(), margins(SWT.DEFAULT, 3) keeps the width margin at 5 and sets the
        // height margin to 3.
        layout.marginWidth = or(width, layout.marginWidth);
        layout.marginHeight = or(height, layout.marginHeight);
        return this;
    }

    public LayoutBuilder margins(int left, int right, int top, int bottom) {
        layout.marginLeft = or(left, layout.marginLeft);
        layout.marginRight = or(right, layout.marginRight);
        layout.marginTop = or(top, layout.marginTop);
        layout.marginBottom = or(bottom, layout.marginBottom);
        return this;
    }

    public LayoutBuilder spacing(int horizontal, int vertical) {
        layout.horizontalSpacing = or(horizontal, layout.horizontalSpacing);
        layout.verticalSpacing = or(vertical, layout.verticalSpacing);
        return this;
    }

    public LayoutBuilder spacing(int spacing) {
        return spacing(spacing, spacing);
    }

    public GridLayout build() {
        return layout;
    }

    private static int or(int value, int current) {
        // SWT.DEFAULT is -1, so a margin or spacing of -1 cannot be set through these methods.
        return value == SWT.DEFAULT ? current : value;
    }
}
