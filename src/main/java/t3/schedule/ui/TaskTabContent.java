package t3.schedule.ui;

/**
 * The migration to SQL tab as its task header sees it.
 */
public interface TaskTabContent {

    TaskForm getTaskForm();

    /** Forgets the saved state of the job, so all of it counts as changed. */
    void resetJob();
}
