package t3.schedule.ui;

import org.eclipse.swt.widgets.Shell;

/**
 * The job check under the name the IntelliShell script tab uses.
 */
public class ResetShortcutListener extends ExecutionGuard {

    public static boolean confirm(Shell shell, int units, OperationType action) {
        return check(shell, units, action);
    }
}
