package t3.utils.tasks;

import t3.utils.tasks.view.TaskManager;

/**
 * Hands out builders for progress tasks; tasks started through a builder are listed in the task
 * manager.
 */
public class TaskRunner {

    private final TaskManager manager;

    public TaskRunner(TaskManager manager) {
        this.manager = manager;
    }

    public ProgressTask.Builder newTask() {
        return new ProgressTask.Builder(manager);
    }

    /** A task whose progress counts its finished child tasks. */
    public ProgressTask.Builder newTaskGroup() {
        return newTask().withOptions(TaskOption.PROGRESS_AS_NUM_OF_FINISHED_CHILDREN);
    }
}
