/*
 * An IntelliShell script task, the concrete class that ProgressPanel.create returns, with the job
 * getters the script tab uses. Both getters return the same job field.
 */
package t3.schedule;

import java.util.Map;

import t3.eldanex.gui.script.model.ScriptJob;

/**
 * An IntelliShell script task as the task tree keeps it.
 */
public class IntelliShellScriptTask extends ProgressPanel {

    /**
     * Package-private, so it is reached through ProgressPanel.create.
     */
    IntelliShellScriptTask(String name, ScriptJob job) {
        super(name, job);
    }

    public IntelliShellScriptTask(Map data) {
        super(data);
    }

    public IntelliShellScriptTask duplicateTask() {
        // The cast holds only when duplicate() returns an IntelliShellScriptTask.
        return (IntelliShellScriptTask) duplicate();
    }

    public ScriptJob getScriptJob() {
        return job;
    }

    public ScriptJob getStoredJob() {
        return job;
    }
}
