package t3.schedule.ui;

import app.schedule.SavedItem;

/**
 * Builds the task header of a job tab.
 */
public class TaskPanelBuilder extends TaskBuilder<TaskPanelBuilder, SavedItem> {

    public TaskPanel build() {
        return new TaskPanel(this);
    }
}
