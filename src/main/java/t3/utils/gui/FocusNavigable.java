package t3.utils.gui;

import org.eclipse.swt.custom.CTabFolder;

/**
 * Content with an inner tab folder that page traversal moves through while it has the focus.
 */
public interface FocusNavigable {
    /** Gives the focus back to the tab level. */
    void resetFocus();

    /** Moves to the next inner tab; false when the tab level has the focus and nothing moved. */
    boolean traverseNext();

    boolean traversePrevious();

    /** The inner folder that traversal moves through. */
    CTabFolder getTabFolder();
}
