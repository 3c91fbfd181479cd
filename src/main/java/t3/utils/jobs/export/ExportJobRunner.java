/*
 * Runs a job's export units one after another inside a single task call, giving each unit its own
 * progress task under a group task started before the work begins. A failing unit is recorded on
 * its task and with the listener, and the loop goes on with the next one. After the last unit, the
 * group completes and jobDone fires, whatever failed. startExport and startExportJob wrap run,
 * adding a finish callback that runs only when the job options ask to open the result.
 */
package t3.utils.jobs.export;

import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Shell;

import app.utils.connman.Connection3;
import app.utils.connman.ConnectionManager;
import t3.utils.export.ExportJob;
import t3.utils.export.ExportOptions;
import t3.utils.export.dialog.ExportFormat;
import t3.utils.export.source.ExportSource;
import t3.utils.export.unit.ExportUnit;
import t3.utils.export.unit.ExportUnitFactory;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.jobs.options.JobOptions;
import t3.utils.tasks.ProgressTask;
import t3.utils.tasks.TaskRunner;

/**
 * Runs export jobs in the background, one progress task per unit under a task for the job.
 * Each unit reads through its source's open connection.
 */
public class ExportJobRunner {

    private final TaskRunner tasks;
    private final ConnectionManager connections;
    private final Supplier<Shell> shell;

    public ExportJobRunner(TaskRunner tasks, ConnectionManager connections, Supplier<Shell> shell) {
        this.tasks = tasks;
        this.connections = connections;
        this.shell = shell;
    }

    public void run(ExportJob job, ExportRunListener listener, boolean background) {
        List<ExportUnit> units = job.getUnits();
        ProgressTask group = tasks.newTaskGroup().title("Export of " + units.size() + " unit(s)").start();
        // Fetched on the calling thread, before the task body runs, so the error dialogs below
        // have a parent.
        Shell parent = shell.get();
        tasks.run(() -> {
            for (int i = 0; i < units.size(); i++) {
                ExportUnit unit = units.get(i);
                // Numbering is one-based, so the unit at index 0 is titled "Unit #1".
                ProgressTask task = tasks.newTask().parent(group).title("Unit #" + (i + 1) + ": "
                        + unit.getSource().getDisplayName()).build();
                try {
                    long count = unit.export(connectionOf(unit.getSource()));
                    task.finish(null, count + " documents exported to " + unit.getTarget());
                    listener.unitDone(unit, count);
                } catch (Exception e) {
                    task.fail("Export failed", e);
                    listener.unitFailed(unit, e);
                    if (!background) {
                        // The error dialog is handed to the display's thread through asyncExec.
                        // With background set, failures show only in the task and the listener.
                        parent.getDisplay().asyncExec(() -> MessageDialogs.showError(parent, "Export failed", e));
                    }
                }
            }
            group.complete();
            listener.jobDone();
            return null;
        }, "Export");
    }

    private Connection3 connectionOf(ExportSource source) {
        if (source.getConnectionId() == null) {
            // A source without a connection id exports with a null connection.
            return null;
        }
        Connection3 connection = connections.getOpenConnection(source.getConnectionId());
        if (connection == null) {
            // Thrown for a source whose connection is not open; run catches it as that unit's
            // failure.
            throw new IllegalStateException("Connect to " + source.getRootName() + " before running this export");
        }
        return connection;
    }

    /** Exports one source to JSON with the default settings. */
    public void startExport(ExportSource source, JobOptions options, boolean background) {
        ExportUnit unit = ExportUnitFactory.create(source, ExportFormat.JSON);
        // Builds a single JSON unit with default ExportOptions and a callback that does nothing.
        startExportJob(new ExportJob(new ExportOptions(), List.of(unit)), options, () -> {
        }, background);
    }

    public void startExportJob(ExportJob job, JobOptions options, Runnable onFinish, boolean background) {
        run(job, new ExportRunListener() {
            @Override
            public void jobDone() {
                if (options.openResult()) {
                    onFinish.run();
                }
            }
        }, background);
    }
}
