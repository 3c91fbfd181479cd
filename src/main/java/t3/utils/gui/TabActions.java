package t3.utils.gui;

/**
 * Tab content that edits a task.
 */
public interface TabActions {
    /** The task being edited. */
    Object getTask();
}
