package t3.schedule.ui;

import t3.schedule.MigrationToSqlTask;

/**
 * Builds the task header of the migration to SQL tab.
 */
public class TaskFormBuilder extends TaskBuilder<TaskFormBuilder, MigrationToSqlTask> {

    public TaskForm build() {
        return new TaskForm(this);
    }
}
