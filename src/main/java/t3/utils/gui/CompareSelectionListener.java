package t3.utils.gui;

import org.eclipse.swt.custom.CTabFolder;

/**
 * Content whose results folder page traversal moves through while the results have the focus.
 */
public interface CompareSelectionListener {
    /** Gives the focus back to the tab level. */
    void resetFocus();

    /** Pages the results folder on; false when the tab level has the focus and nothing moved. */
    boolean canTraverseBack();

    boolean canTraverseForward();

    /** The results folder that traversal moves through. */
    CTabFolder getResultsFolder();
}
