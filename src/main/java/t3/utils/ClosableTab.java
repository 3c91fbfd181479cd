package t3.utils;

/**
 * Tab content that closes its own tab, asking first about unsaved changes.
 */
public interface ClosableTab {

    /** Asks about unsaved changes; true when the tab may close. */
    boolean confirmDiscard();

    /** Closes the tab; force skips the question. Returns false when the user kept it open. */
    boolean close(boolean force);
}
