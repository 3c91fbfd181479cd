package t3.eldanex.gui.editor.intellishell.execution;

import java.util.function.Supplier;

import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.script.model.ScriptJob;
import t3.eldanex.gui.script.model.ScriptJobManager;

/**
 * Runs an IntelliShell script task from its tab, through the application's script job manager.
 */
public class JobRunner {

    private final ScriptJobManager manager;

    public JobRunner(ScriptJobManager manager, Supplier<Shell> shell) {
        this.manager = manager;
    }

    public void run(String name, ScriptJob job, boolean report) {
        manager.start(name, job, report);
    }
}
