package t3.tasks.panel;

import t3.schedule.ui.TaskBuilder;
import t3.schedule.ui.TaskPanel;
import t3.tasks.Task;

/**
 * Builds the task header of the collection import tab.
 */
public class TaskPanelBuilder extends TaskBuilder<TaskPanelBuilder, Task> {

    public TaskPanel build() {
        return new TaskPanel(this) {
        };
    }
}
