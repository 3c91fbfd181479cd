package t3.utils.gui;

/**
 * Content that asks the user before it closes with unsaved work.
 */
public interface CloseGuard {
    /** True when the content may close. */
    boolean confirmClose();
}
