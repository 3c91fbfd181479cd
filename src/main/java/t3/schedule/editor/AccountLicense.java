package t3.schedule.editor;

import org.eclipse.swt.widgets.Shell;

import t3.schedule.ui.ExecutionGuard;

/**
 * The job check under the name the export tab uses.
 */
public class AccountLicense extends ExecutionGuard {

    public static boolean checkJobLimit(Shell shell, int units, LicenseType action) {
        return check(shell, units, action);
    }
}
