/*
 * Debugging aid built on a display that records each native resource it allocates, together with
 * the stack trace of that allocation. open shows a window that groups the live resources by type
 * and by the first frame from the given packages, and its Refresh button counts them again.
 * dispose logs the counts by type of what is still allocated, and stop closes the window. Only
 * resources allocated on this display are counted, so the program's widgets and graphics must use
 * getDisplay().
 */
package t3.utils.swt.debug;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.DeviceData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.pmw.tinylog.Logger;

/**
 * Debugging aid: a display that tracks its native resources, and a window that counts the live
 * ones by type and by the first allocating class from the given packages.
 */
public class ResourceMonitor {

    private final Display display;
    private Shell window;

    public ResourceMonitor() {
        DeviceData data = new DeviceData();
        // Tracking is a setting of the device data given to the constructor, so it has to be set
        // before the display is created.
        data.tracking = true;
        display = new Display(data);
    }

    public Display getDisplay() {
        return display;
    }

    public void open(Shell parent, Set<String> packagePrefixes) {
        // The shell is kept so that stop can close it.
        Shell shell = window = new Shell(parent, SWT.SHELL_TRIM);
        shell.setText("Native resources");
        shell.setLayout(new GridLayout());
        Table table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        for (String title : new String[] { "Resource", "Allocated in", "Count" }) {
            new TableColumn(table, SWT.NONE).setText(title);
        }
        Button refresh = new Button(shell, SWT.PUSH);
        refresh.setText("Refresh");
        // The table is a snapshot; it changes only when Refresh is pressed.
        refresh.addListener(SWT.Selection, e -> fill(table, packagePrefixes));
        fill(table, packagePrefixes);
        shell.setSize(600, 500);
        shell.open();
    }

    /** Closes the monitor window. */
    public void stop() {
        if (window != null && !window.isDisposed()) window.dispose();
    }

    /** Logs the native resources still allocated, by type, before the display goes. */
    public void dispose() {
        Map<String, Integer> counts = new TreeMap<>();
        for (Object o : display.getDeviceData().objects) counts.merge(o.getClass().getSimpleName(), 1, Integer::sum);
        Logger.info("Native resources still allocated: {}", counts);
    }

    private void fill(Table table, Set<String> packagePrefixes) {
        DeviceData data = display.getDeviceData();
        Map<String, Integer> counts = new TreeMap<>();
        for (int i = 0; i < data.objects.length; i++) {
            // An allocation with no frame from the given packages is grouped under an empty
            // origin.
            String origin = "";
            // errors[i] holds the trace recorded when objects[i] was allocated. Frames run from
            // the latest call outward, so the first match is the package frame nearest to the
            // allocation.
            for (StackTraceElement frame : data.errors[i].getStackTrace()) {
                if (packagePrefixes.stream().anyMatch(frame.getClassName()::startsWith)) {
                    origin = frame.getClassName() + "." + frame.getMethodName();
                    break;
                }
            }
            // Type and origin are joined by a tab into one key, so the tree map sorts rows by type
            // and then by origin, for example "Color\tt3.ui.View.paint".
            counts.merge(data.objects[i].getClass().getSimpleName() + "\t" + origin, 1, Integer::sum);
        }
        table.removeAll();
        counts.forEach((key, count) -> {
            // The limit of 2 keeps a trailing empty field: "Image\t" splits into "Image" and "",
            // so parts[1] always exists.
            String[] parts = key.split("\t", 2);
            new TableItem(table, SWT.NONE).setText(new String[] { parts[0], parts[1], String.valueOf(count) });
        });
        // Columns are packed after the rows are added, so they fit the new text.
        for (TableColumn column : table.getColumns()) column.pack();
    }
}
