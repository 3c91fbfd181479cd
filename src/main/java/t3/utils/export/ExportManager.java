package t3.utils.export;

import org.eclipse.swt.widgets.Display;

import app.utils.connman.ConnectionManager;
import t3.utils.jobs.export.ExportJobRunner;
import t3.utils.tasks.TaskRunner;

/**
 * The application's export runner: jobs report to its task runner, errors to the active shell.
 */
public class ExportManager extends ExportJobRunner {

    public ExportManager(TaskRunner tasks) {
        super(tasks, ConnectionManager.getInstance(), () -> Display.getDefault().getActiveShell());
    }
}
