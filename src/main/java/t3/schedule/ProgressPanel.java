/*
 * Saves an IntelliShell script as a task. create builds the IntelliShellScriptTask subclass, so
 * new tasks are that type. The job is stored through ScriptJob.toMap and rebuilt with the
 * ScriptJob(Map) constructor. A run passes a copy of the job to the main window under the task
 * name.
 */
package t3.schedule;

import java.util.Map;
import java.util.UUID;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.script.model.ScriptJob;
import t3.schedule.model.ItemType;

/**
 * A saved IntelliShell script task.
 */
public class ProgressPanel extends JobTask<ScriptJob> {

    protected ProgressPanel(String name, ScriptJob job) {
        super(name, job);
    }

    protected ProgressPanel(Map data) {
        super(data);
    }

    public static ProgressPanel create(String name, ScriptJob job) {
        // The subclass is returned so that IntelliShellScriptTask.duplicateTask can cast copies of
        // tasks made here.
        return new IntelliShellScriptTask(name, job);
    }

    /** The folder of the task. */
    public UUID getSourceId() {
        return getParentId();
    }

    @Override
    protected ScriptJob decode(Object stored) {
        // The stored value must be the map that encode wrote.
        return new ScriptJob((Map) stored);
    }

    @Override
    protected Object encode() {
        return job.toMap();
    }

    @Override
    public ItemType getCategory() {
        return ItemType.INTELLISHELL_SCRIPT;
    }

    @Override
    public void executeNow(boolean execRemotely) {
        // The task name goes with the run, and the saved job stays out of it.
        AppWindow.getInstance().runScriptJob(getName(), job.copy(), true);
    }
}
