package t3.schedule.ui;

/**
 * The task header of the migration to SQL tab.
 */
public class TaskForm extends TaskPanel {

    TaskForm(TaskBuilder<?, ?> spec) {
        super(spec);
    }
}
