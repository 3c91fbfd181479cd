package t3.schedule.ui;

import org.eclipse.swt.widgets.Composite;

/**
 * A task tool bar made by a TaskToolbarFactory.
 */
public class TaskToolbar extends ToolBarPanel {

    TaskToolbar(Composite parent, int style, TaskPanel panel, TaskToolbarFactory spec) {
        super(parent, style, panel, spec);
    }
}
