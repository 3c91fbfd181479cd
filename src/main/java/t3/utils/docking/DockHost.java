package t3.utils.docking;

/**
 * Tab content with areas of its own that keyboard focus moves through before it leaves the tab.
 */
public interface DockHost {

    void resetFocus();

    /** False when focus should leave this content. */
    boolean focusNext();

    boolean focusPrevious();
}
