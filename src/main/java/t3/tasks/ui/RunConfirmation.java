package t3.tasks.ui;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

import t3.schedule.ui.ExecutionGuard;

/**
 * The job check for the units about to run in the data masking tab.
 */
public class RunConfirmation extends ExecutionGuard {

    public static boolean confirm(Shell shell, List units, ConfirmationType action) {
        return check(shell, units.size(), action);
    }
}
