package t3.utils.tasks;

/** The states of a ProgressTask: it runs until it finishes or fails. */
public enum TaskState {
    RUNNING, FINISHED, FAILED
}
