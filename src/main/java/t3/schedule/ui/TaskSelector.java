package t3.schedule.ui;

/**
 * The task header of the SQL import tab.
 */
public class TaskSelector extends TaskPanel {

    TaskSelector(TaskBuilder<?, ?> spec) {
        super(spec);
    }
}
