package t3.utils.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;

import t3.utils.BackgroundTasks;
import t3.utils.settings.AppSettings;
import t3.utils.tasks.view.TaskManager;

/**
 * Hands out builders for progress tasks; tasks started through a builder are listed in the task
 * manager. The operations' work runs through run, at most the Parallel operations preference at once.
 */
public class TaskRunner {

    private final TaskManager manager;
    private final Semaphore slots = new Semaphore(AppSettings.getInstance().getMaxParallelOperations());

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

    /** Runs an operation's work in the background once fewer than the allowed operations run. */
    public <T> CompletableFuture<T> run(Callable<T> work, String name) {
        return BackgroundTasks.create(() -> {
            slots.acquire();
            try {
                return work.call();
            } finally {
                slots.release();
            }
        }, name);
    }
}
