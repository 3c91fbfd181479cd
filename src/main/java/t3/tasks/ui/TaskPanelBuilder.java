package t3.tasks.ui;

import t3.schedule.ui.TaskBuilder;
import t3.schedule.ui.TaskPanel;
import t3.tasks.TaskInfo;

/**
 * Builds the task header of the data masking tab.
 */
public class TaskPanelBuilder extends TaskBuilder<TaskPanelBuilder, TaskInfo> {

    public TaskPanel build() {
        return new TaskPanel(this) {
        };
    }
}
