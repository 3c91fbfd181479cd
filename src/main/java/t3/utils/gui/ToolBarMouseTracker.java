package t3.utils.gui;

/**
 * Tab content that may refuse to close, e.g. to keep unsaved work.
 */
public interface ToolBarMouseTracker {
    /** True when the content may close; with checkOnly nothing is closed yet. Content that keeps no work never refuses. */
    default boolean tryClose(boolean checkOnly) {
        return true;
    }
}
