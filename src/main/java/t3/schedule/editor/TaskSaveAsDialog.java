package t3.schedule.editor;

import org.eclipse.swt.widgets.Shell;

import t3.schedule.ui.TaskPanel;
import t3.schedule.ui.UnsavedChangesDialog;

/**
 * The unsaved-changes question of the export tab.
 */
public class TaskSaveAsDialog extends UnsavedChangesDialog {

    public TaskSaveAsDialog(Shell shell, TaskPanel panel) {
        super(shell, panel);
    }
}
