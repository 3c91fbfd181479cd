/*
 * Runs each unit of a script job in turn inside one background task, and reports progress and
 * failures. start copies the job's units, opens a titled progress task and hands a loop to the
 * runner. That loop calls run for each unit, collects failure messages rather than stopping, and
 * ends the task as complete or failed. run opens a mongo shell on the unit's source connection and
 * database and waits for the script to finish. It then writes the collected output lines to the
 * unit's target file when one is set.
 */
package t3.eldanex.gui.script.model;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.eclipse.swt.widgets.Display;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.shell.MongoShell;
import t3.utils.tasks.ProgressTask;
import t3.utils.tasks.TaskRunner;

/**
 * Runs IntelliShell script tasks as background tasks: each unit in a mongo shell of its source
 * connection, its output written to the unit's target file.
 */
public class ScriptJobManager {

    private final TaskRunner runner;

    public ScriptJobManager(TaskRunner runner) {
        this.runner = runner;
    }

    /** Starts the job; with report the outcome is shown in a dialog when it ends. */
    public void start(String name, ScriptJob job, boolean report) {
        // The copy gives the background loop a fixed list, even if the job's own list changes
        // after start returns.
        List<ScriptJobUnit> units = new ArrayList<>(job.getUnits());
        ProgressTask task = runner.newTask().title("IntelliShell script: " + name).start();
        runner.run(() -> {
            List<String> failures = new ArrayList<>();
            for (int i = 0; i < units.size(); i++) {
                try {
                    run(units.get(i));
                } catch (IOException | RuntimeException e) {
                    failures.add("Unit #" + units.get(i).getUnitNumber() + ": " + e.getMessage());
                } catch (InterruptedException e) {
                    // Interruption restores the thread's flag and leaves the loop, but the task is
                    // still closed below. With no failures recorded so far, it counts as complete.
                    Thread.currentThread().interrupt();
                    break;
                }
                task.setProgress(i + 1, units.size());
            }
            if (failures.isEmpty()) {
                task.complete();
            } else {
                // The summary lists every failure on its own line. For example, 2 failures among 5
                // units give the cause "2 of 5 units failed".
                task.fail(String.join("\n", failures), new IOException(failures.size() + " of " + units.size() + " units failed"));
            }
            if (report) {
                // The report dialog is posted to the UI thread, because this code runs on the
                // background task.
                WidgetUtils.asyncExec(() -> {
                    if (failures.isEmpty()) {
                        MessageDialogs.showInfo(Display.getDefault().getActiveShell(), name, "The IntelliShell script task has finished.");
                    } else {
                        MessageDialogs.showError(Display.getDefault().getActiveShell(), name, String.join("\n", failures));
                    }
                });
            }
            return null;
        }, "IntelliShell script task");
    }

    private static void run(ScriptJobUnit unit) throws IOException, InterruptedException {
        Connection3 connection = AppWindow.getInstance().getController().getConnection(unit.getSource().getConnectionId(), true);
        if (connection == null) {
            throw new IOException("The source connection is not available.");
        }
        List<String> output = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(1);
        // Output lines are appended to the synchronized list. Either of the last two callbacks
        // counts the latch down, so whichever fires first releases the wait below.
        MongoShell shell = new MongoShell(MongoShell.executableFor(connection), connection, unit.getSource().getDatabaseName(),
                output::addAll, done::countDown, done::countDown);
        try {
            shell.awaitStart(60);
            shell.run(unit.getScript());
            // This blocks until a shell callback counts the latch down. The finally stops the
            // shell whether the script ended or an exception was thrown.
            done.await();
        } finally {
            shell.stop();
        }
        String target = unit.getTargetFilePath();
        // When the target path is null or blank, the collected output is dropped and nothing is
        // exported.
        if (target != null && !target.isBlank()) {
            Path path = Path.of(target);
            Files.write(path, output);
            unit.export(path);
        }
    }
}
