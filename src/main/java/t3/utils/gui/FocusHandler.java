package t3.utils.gui;

/**
 * Content that commits pending edits when the focus leaves it and may refuse to close.
 */
public interface FocusHandler {
    /** Commits pending edits before the focus moves on. */
    void onFocus();

    /** True when nothing unsaved stands in the way of closing. */
    boolean canClose();

    /** Closes unless refused; force closes without asking. */
    boolean tryClose(boolean force);
}
