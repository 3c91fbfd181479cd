package t3.schedule.editor;

import t3.schedule.ui.TaskBuilder;
import t3.schedule.ui.TaskPanel;

/**
 * The task header of the export tab.
 */
public class TaskEditor extends TaskPanel {

    TaskEditor(TaskBuilder<?, ?> spec) {
        super(spec);
    }
}
