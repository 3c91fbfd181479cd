package t3.utils.gui;

/**
 * Tab content that closes its own tab, asking first about unsaved changes.
 */
public interface ActionProvider {
    /** Asks about unsaved changes; true when they may be dropped. */
    boolean confirmDiscardChanges();

    /** Closes the tab, without asking when ignoreChanges; false when the user kept it open. */
    boolean close(boolean ignoreChanges);
}
