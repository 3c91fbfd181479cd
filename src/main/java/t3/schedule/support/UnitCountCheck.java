package t3.schedule.support;

import org.eclipse.swt.widgets.Shell;

import t3.schedule.ui.ExecutionGuard;

/**
 * The job check under the name the data compare task uses.
 */
public class UnitCountCheck extends ExecutionGuard {

    public static boolean confirm(Shell shell, int units, JobAction action) {
        return check(shell, units, action);
    }
}
