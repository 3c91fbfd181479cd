package t3.schedule.ui;

import org.eclipse.swt.widgets.Shell;

/**
 * The job check under the names the job tabs use.
 */
public class TaskLimits extends ExecutionGuard {

    public static boolean checkLimit(Shell shell, int units, Enum<?> action) {
        return check(shell, units, action);
    }
}
