package t3.schedule.gui;

import app.schedule.SavedItem;
import t3.schedule.ui.TaskBuilder;

/**
 * Builds the task header of the JSON import tab.
 */
public class TaskDescriptorBuilder extends TaskBuilder<TaskDescriptorBuilder, SavedItem> {

    public TaskDescriptor build() {
        return new TaskDescriptor(this);
    }
}
