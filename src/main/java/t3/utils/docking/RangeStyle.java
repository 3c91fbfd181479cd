/*
 * Lets a StyleRange's look be reused where JFace wants a Styler, by copying its text-style fields
 * onto the style being built.
 */
package t3.utils.docking;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.TextStyle;

/**
 * A {@link StyledString.Styler} that applies the look of a {@link StyleRange}.
 */
class RangeStyle extends StyledString.Styler {

    private final StyleRange range;

    RangeStyle(StyleRange range) {
        this.range = range;
    }

    @Override
    public void applyStyles(TextStyle style) {
        // Each field is copied even when null or zero, so the range replaces what the style held
        // rather than merging with it.
        style.font = range.font;
        style.foreground = range.foreground;
        style.background = range.background;
        style.underline = range.underline;
        style.underlineStyle = range.underlineStyle;
        style.underlineColor = range.underlineColor;
        style.strikeout = range.strikeout;
        style.strikeoutColor = range.strikeoutColor;
        style.borderStyle = range.borderStyle;
        style.borderColor = range.borderColor;
        style.rise = range.rise;
        style.data = range.data;
    }
}
