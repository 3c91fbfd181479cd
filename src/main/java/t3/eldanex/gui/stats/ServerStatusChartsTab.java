/*
 * Polls serverStatus on the admin database in the background and plots five series on one
 * double-buffered canvas, each in its own horizontal band. Each sample appends to the series,
 * which keep their latest 60 values. It then redraws and schedules the next sample two seconds
 * later on the UI thread; polling stops once the tab is disposed. Rates come from differences
 * between this reply and the previous one kept in last, so they start one sample after the
 * absolute values.
 */
package t3.eldanex.gui.stats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

import app.utils.connman.Connection3;
import t3.utils.docking.LayoutDataBuilder;

/**
 * Line charts of the server's status, sampled every two seconds while the tab is open: operations
 * and network traffic per second, open connections and resident memory.
 */
public class ServerStatusChartsTab extends ServerTab implements StatsView {

    /**
     * Samples kept per series; at the 2000 ms interval this is two minutes of history.
     */
    private static final int POINTS = 60;
    private static final int INTERVAL = 2000;

    private final Map<String, List<Double>> series = new LinkedHashMap<>();
    private final Canvas canvas;
    /**
     * The previous serverStatus reply, null until the first one arrives; the rate series need it.
     */
    private Document last;

    private ServerStatusChartsTab(Composite parent, Connection3 connection) {
        super(parent, connection);
        for (String name : new String[] {"Operations/s", "Connections", "Network in KB/s", "Network out KB/s", "Resident memory MB"}) {
            series.put(name, new ArrayList<>());
        }
        canvas = new Canvas(this, SWT.DOUBLE_BUFFERED);
        canvas.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        canvas.addPaintListener(e -> paint(e.gc, canvas.getClientArea()));
        // This first sample starts the chain; each later one is scheduled from the previous
        // result.
        sample();
    }

    public static ServerStatusChartsTab create(Composite parent, Connection3 connection) {
        return new ServerStatusChartsTab(parent, connection);
    }

    private void sample() {
        background("Server Status Charts", () -> getConnection().getDatabase("admin").runCommand(new Document("serverStatus", 1)), status -> {
            if (last != null) {
                // Rates divide by the nominal interval, 2.0 s, not by the time measured between
                // replies.
                double seconds = INTERVAL / 1000.0;
                Document ops = status.get("opcounters", new Document()), lastOps = last.get("opcounters", new Document());
                // Sums the increases of every opcounters field. For example, 40 more inserts and
                // 60 more queries give (40+60)/2.0 = 50 operations per second; a key missing from
                // the last reply counts from 0.
                add("Operations/s", ops.keySet().stream().mapToDouble(k -> number(ops, k) - number(lastOps, k)).sum() / seconds);
                // Byte counter differences become KB per second: 204800 more bytes in gives
                // 204800/1024/2.0 = 100 KB/s.
                add("Network in KB/s", (number(status.get("network", new Document()), "bytesIn") - number(last.get("network", new Document()), "bytesIn")) / 1024 / seconds);
                add("Network out KB/s", (number(status.get("network", new Document()), "bytesOut") - number(last.get("network", new Document()), "bytesOut")) / 1024 / seconds);
            }
            // Absolute values are added on every sample, including the first.
            add("Connections", number(status.get("connections", new Document()), "current"));
            add("Resident memory MB", number(status.get("mem", new Document()), "resident"));
            last = status;
            canvas.redraw();
            // The next sample is scheduled only after this one's result is handled, so samples
            // never overlap. A failed command shows an error and does not reach this line, so the
            // polling ends there.
            getDisplay().timerExec(INTERVAL, () -> {
                if (!isDisposed()) {
                    sample();
                }
            });
        });
    }

    private static double number(Document document, String key) {
        // Missing or non-numeric fields count as 0. Any Number, whether Integer, Long or Double,
        // is read as a double.
        return document.get(key) instanceof Number n ? n.doubleValue() : 0;
    }

    /**
     * Drops the oldest value once more than POINTS are held, so each list holds at most 60 values.
     */
    private void add(String name, double value) {
        List<Double> values = series.get(name);
        values.add(value);
        if (values.size() > POINTS) {
            values.remove(0);
        }
    }

    private void paint(GC gc, Rectangle area) {
        // Splits the canvas height evenly among the five series; with 500 pixels each band is 100
        // high.
        int height = area.height / series.size();
        int row = 0;
        for (Map.Entry<String, List<Double>> chart : series.entrySet()) {
            List<Double> values = chart.getValue();
            // The floor of 1 keeps flat or zero series from dividing by zero; the top of each box
            // stands for the largest value held.
            double max = Math.max(1, values.stream().mapToDouble(Double::doubleValue).max().orElse(1));
            // Leaves 20 pixels above the box for the caption and 10 below it. For example, band 1
            // of height 100 has its box from 120 to 190, and the next band starts at 220.
            int top = row++ * height + 20, bottom = top + height - 30, width = area.width - 20;
            gc.drawText(chart.getKey() + (values.isEmpty() ? "" : String.format(": %.1f (max %.1f)", values.get(values.size() - 1), max)), 10, top - 18, true);
            gc.drawRectangle(10, top, width, bottom - top);
            int[] points = new int[values.size() * 2];
            for (int i = 0; i < values.size(); i++) {
                // x spreads a full 60-value list over the width: index 0 sits at 10 and index 59
                // at 10 + width, so a shorter list fills only the left part.
                points[2 * i] = 10 + width * i / (POINTS - 1);
                // y maps 0 to the bottom and max to the top. A value of 25 with max 50 in a
                // 70-high box sits 35 above the bottom.
                points[2 * i + 1] = bottom - (int) ((bottom - top) * values.get(i) / max);
            }
            gc.drawPolyline(points);
        }
    }
}
