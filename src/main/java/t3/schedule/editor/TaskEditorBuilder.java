package t3.schedule.editor;

import app.schedule.SavedItem;
import t3.schedule.ui.TaskBuilder;

/**
 * Builds the task header of the export tab.
 */
public class TaskEditorBuilder extends TaskBuilder<TaskEditorBuilder, SavedItem> {

    public TaskEditor build() {
        return new TaskEditor(this);
    }
}
