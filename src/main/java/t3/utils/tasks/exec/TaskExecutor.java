package t3.utils.tasks.exec;

import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.utils.BackgroundTasks;
import t3.utils.tasks.ui.BackgroundTask;
import t3.utils.tasks.ui.TaskCallback;

/**
 * Runs a BackgroundTask on its own thread, then its callback on the UI thread of the given display
 * (the default display when null), with the error set if the task threw.
 */
public final class TaskExecutor {

    private TaskExecutor() {
    }

    public static void execute(BackgroundTask task, Display display, TaskCallback callback) {
        Display ui = display != null ? display : Display.getDefault();
        BackgroundTasks.onComplete(BackgroundTasks.create(() -> {
            task.execute();
            return null;
        }, task.getClass().getSimpleName()), ignored -> report(ui, callback), error -> {
            Logger.error(error, "Background task failed");
            callback.setError(error);
            report(ui, callback);
        });
    }

    private static void report(Display display, TaskCallback callback) {
        if (!display.isDisposed()) {
            display.asyncExec(callback);
        }
    }
}
