package t3.schedule.gui;

import t3.schedule.ui.TaskBuilder;
import t3.schedule.ui.TaskPanel;

/**
 * The task header of the JSON import tab.
 */
public class TaskDescriptor extends TaskPanel {

    TaskDescriptor(TaskBuilder<?, ?> spec) {
        super(spec);
    }
}
