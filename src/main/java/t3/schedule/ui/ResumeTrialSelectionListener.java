package t3.schedule.ui;

import org.eclipse.swt.widgets.Shell;

/**
 * The unsaved-changes question under the name a job tab uses.
 */
public class ResumeTrialSelectionListener extends UnsavedChangesDialog {

    public ResumeTrialSelectionListener(Shell shell, TaskPanel panel) {
        super(shell, panel);
    }
}
