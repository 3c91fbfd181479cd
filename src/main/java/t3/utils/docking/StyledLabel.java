/*
 * Keeps a StyledString and mirrors its text and ranges into a TextLayout that the canvas paints
 * and measures. The layout is owned here and disposed with the widget.
 */
package t3.utils.docking;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A label that draws a {@link StyledString}, keeping its fonts and colours.
 */
public class StyledLabel extends Canvas {

    private final TextLayout layout;
    private StyledString text = new StyledString();

    public StyledLabel(Composite parent, int style) {
        super(parent, style | SWT.DOUBLE_BUFFERED);
        layout = new TextLayout(getDisplay());
        addPaintListener(e -> {
            // The font is set at paint and size time so a later setFont change is picked up;
            // unstyled text uses the widget's foreground.
            layout.setFont(getFont());
            e.gc.setForeground(getForeground());
            layout.draw(e.gc, 0, 0);
        });
        addDisposeListener(e -> layout.dispose());
    }

    public String getText() {
        return text.getString();
    }

    public void setText(String text) {
        setStyledText(new StyledString(text == null ? "" : text));
    }

    public void setStyledText(StyledString text) {
        this.text = text;
        layout.setText(text.getString());
        for (StyleRange range : text.getStyleRanges()) {
            // StyleRange gives a length, TextLayout an inclusive end: a range at 2 with length 3
            // covers characters 2 to 4.
            layout.setStyle(range, range.start, range.start + range.length - 1);
        }
        redraw();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        layout.setFont(getFont());
        Rectangle bounds = layout.getBounds();
        // A given hint wins over the measured size for that side.
        return new Point(wHint == SWT.DEFAULT ? bounds.width : wHint, hHint == SWT.DEFAULT ? bounds.height : hHint);
    }
}
