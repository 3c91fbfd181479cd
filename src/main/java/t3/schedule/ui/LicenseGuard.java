package t3.schedule.ui;

import org.eclipse.swt.widgets.Shell;

/**
 * The job check under the name the SQL import tab uses.
 */
public class LicenseGuard extends ExecutionGuard {

    public static boolean checkPermission(Shell shell, int units, Privilege action) {
        return check(shell, units, action);
    }
}
