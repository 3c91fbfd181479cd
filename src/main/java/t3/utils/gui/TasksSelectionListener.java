package t3.utils.gui;

/**
 * Content that may hold edits not yet applied, which the tab manager commits before it acts.
 */
public interface TasksSelectionListener {
    /** Applies pending edits; content that applies every edit at once has none. */
    default void commitPending() {
    }
}
