/*
 * Paints its text rotated about the control's centre. The preferred size is the bounding box of
 * the rotated text, so layouts leave room for the turned text.
 */
package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A label whose text is drawn turned by an angle in degrees (-90 reads bottom to top),
 * centred in the label.
 */
public class RotatedLabel extends Canvas {

    private final String text;
    private final float angle;

    public RotatedLabel(Composite parent, String text, float angle) {
        super(parent, SWT.DOUBLE_BUFFERED);
        this.text = text;
        this.angle = angle;
        addPaintListener(e -> {
            Point extent = e.gc.textExtent(text);
            Point size = getSize();
            Transform transform = new Transform(getDisplay());
            // Moving the origin to the centre before rotating makes the text turn about that
            // point. Drawing at minus half the extent then centres the text there.
            transform.translate(size.x / 2f, size.y / 2f);
            transform.rotate(angle);
            e.gc.setTransform(transform);
            e.gc.setForeground(getForeground());
            e.gc.drawText(text, -extent.x / 2, -extent.y / 2, true);
            e.gc.setTransform(null);
            transform.dispose();
        });
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        GC gc = new GC(this);
        Point extent = gc.textExtent(text);
        gc.dispose();
        double radians = Math.toRadians(angle);
        // Bounding box of a w by h box turned by θ: for example, a 60 by 15 extent at -90 degrees
        // gives 15 wide and 60 high.
        int width = (int) Math.ceil(Math.abs(extent.x * Math.cos(radians)) + Math.abs(extent.y * Math.sin(radians)));
        int height = (int) Math.ceil(Math.abs(extent.x * Math.sin(radians)) + Math.abs(extent.y * Math.cos(radians)));
        return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? height : hHint);
    }
}
