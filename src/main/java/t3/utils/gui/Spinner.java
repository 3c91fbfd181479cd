/*
 * Draws a ring of eight dots on a double-buffered canvas. While running, a display timer advances
 * a frame counter every 100 ms and repaints, so the brightest dot moves around the ring. start
 * schedules the first tick, stop cancels the pending one, and each tick reschedules itself only
 * while the spinner runs and is not disposed.
 */
package t3.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A busy indicator: a ring of dots whose bright dot turns while it runs.
 */
public class Spinner extends Canvas implements ViewRefresher {

    private static final int DOTS = 8;
    private static final int FRAME_MILLIS = 100;

    private final int size;
    private int frame;
    private boolean running;
    private final Runnable tick = this::tick;

    public Spinner(Composite parent, int style, SpinnerSize size) {
        super(parent, style | SWT.DOUBLE_BUFFERED);
        this.size = size.pixels;
        addPaintListener(e -> paint(e.gc));
        // A tick still pending at disposal sees running false and ends without touching the widget
        // again.
        addDisposeListener(e -> running = false);
    }

    public void start() {
        setVisible(true);
        // Without this guard a second start would begin a second timer chain and double the speed.
        if (!running) {
            running = true;
            getDisplay().timerExec(FRAME_MILLIS, tick);
        }
    }

    public void stop() {
        running = false;
        // A negative delay cancels the pending run of the same runnable, and the redraw repaints
        // the dots in the dim stopped look.
        getDisplay().timerExec(-1, tick);
        redraw();
    }

    /** Stops the spinner and hides it. */
    public void hide() {
        stop();
        setVisible(false);
    }

    @Override
    public void refresh() {
        redraw();
    }

    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // Always a fixed square of the chosen size; the hints are ignored.
        return new Point(size, size);
    }

    private void tick() {
        if (running && !isDisposed()) {
            frame = (frame + 1) % DOTS;
            redraw();
            getDisplay().timerExec(FRAME_MILLIS, tick);
        }
    }

    private void paint(GC gc) {
        gc.setAntialias(SWT.ON);
        gc.setBackground(getForeground());
        double center = size / 2.0;
        // For a 16-pixel spinner the dots are 3 pixels wide on a ring of radius 6.5 around centre
        // 8.
        int dot = Math.max(2, size / 5);
        double radius = center - dot / 2.0;
        for (int i = 0; i < DOTS; i++) {
            // With frame 2, dot 2 gets alpha 255, dot 3 gets 227 and dot 1, furthest behind, gets
            // 255 - 7*28 = 59; a stopped spinner draws every dot at 80.
            gc.setAlpha(running ? 255 - ((i - frame + DOTS) % DOTS) * 28 : 80);
            double angle = 2 * Math.PI * i / DOTS;
            gc.fillOval((int) (center + radius * Math.cos(angle) - dot / 2.0),
                    (int) (center + radius * Math.sin(angle) - dot / 2.0), dot, dot);
        }
    }
}
