/*
 * Saves a reschema job as a task. The job is stored through toMap and rebuilt with
 * ReschemaJob.fromMap. confirmSave tells the user that a run uses the settings on screen even when
 * they are not saved. getGroupId gives the folder the task sits in, and a run applies a copy of
 * the job through the main window.
 */
package t3.schedule;

import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.reschema.ReschemaJob;
import t3.schedule.model.ItemType;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * A saved reschema task.
 */
public class ScheduledTask extends JobTask<ReschemaJob> {

    public ScheduledTask(String name, ReschemaJob job) {
        super(name, job);
    }

    public ScheduledTask(Map data) {
        super(data);
    }

    @Override
    protected ReschemaJob decode(Object stored) {
        // The stored value must be the map that encode wrote.
        return ReschemaJob.fromMap((Map) stored);
    }

    @Override
    protected Object encode() {
        return job.toMap();
    }

    /** Reminds that a run uses the settings on screen, saved or not. */
    public static void confirmSave(Shell shell) {
        // This is an information notice with a single OK button, so the user can only acknowledge
        // it. The key string is passed to MessageDialogs together with the notice.
        MessageDialogs.openNotice(shell, "Unsaved changes", "The task runs with the settings shown, including changes that are not saved yet.",
                MessageDialog.INFORMATION, "task_run_with_unsaved_changes", new String[] {IDialogConstants.OK_LABEL}, 0, 0);
    }

    public UUID getGroupId() {
        // The parent id is the folder holding the task in the task tree.
        return getParentId();
    }

    @Override
    public ItemType getCategory() {
        return ItemType.RESCHEMA;
    }

    @Override
    public void executeNow(boolean execRemotely) {
        // The copy is applied, so the task's stored job is not the one handed over.
        AppWindow.getInstance().applyReschema(job.copy(), true);
    }
}
