package t3.schedule.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks whether to save a job tab's unsaved changes. Gives OK when the tab may close (saved, or
 * changes dropped) and CANCEL otherwise.
 */
public class UnsavedChangesDialog extends MessageDialog {
    private final TaskPanel panel;

    public UnsavedChangesDialog(Shell shell, TaskPanel panel) {
        super(shell, "Unsaved Changes", null, "Save the changes to the task"
                + (panel.getTaskName() == null ? "" : " '" + panel.getTaskName() + "'") + " before closing?",
                QUESTION, 0, "Save", "Don't Save", "Cancel");
        this.panel = panel;
    }

    @Override
    public int open() {
        int answer = super.open();
        return answer == 1 || (answer == 0 && panel.save()) ? OK : CANCEL;
    }
}
