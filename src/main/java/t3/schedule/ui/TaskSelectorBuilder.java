package t3.schedule.ui;

import app.schedule.SavedItem;

/**
 * Builds the task header of the SQL import tab.
 */
public class TaskSelectorBuilder extends TaskBuilder<TaskSelectorBuilder, SavedItem> {

    public TaskSelector build() {
        return new TaskSelector(this);
    }
}
