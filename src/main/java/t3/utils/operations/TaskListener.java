package t3.utils.operations;

import t3.utils.tasks.ProgressTask;

/**
 * Told about the operations listed by an OperationsSource.
 */
public interface TaskListener {

    void onTaskAdded(ProgressTask task);

    void onTaskUpdated(ProgressTask task);

    void onTaskRemoved(ProgressTask task);

    /** The selection of the operations view was cleared. */
    default void onClearSelection() {
    }
}
