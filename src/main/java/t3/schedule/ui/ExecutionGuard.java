package t3.schedule.ui;

import org.eclipse.swt.widgets.Shell;

import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * The check before a job runs or is scheduled: a job needs units, and a schedule needs the task
 * feature of the licence.
 */
public class ExecutionGuard {

    public static boolean check(Shell shell, int units, Enum<?> action) {
        if (units == 0) {
            MessageDialogs.showWarning(shell, "Nothing to Run", "Add at least one unit to the job first.");
            return false;
        }
        return !action.name().equals("JOB_SCHEDULING") || AppInfo.checkFeature(shell, Feature.TASKS);
    }
}
