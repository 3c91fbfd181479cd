package t3.eldanex.gui.query;

/**
 * The Query Manager page hosting a query tree; the tree lays it out again after changes.
 */
public interface QueryPage {

    void layout(boolean changed, boolean all);

    /** Whether the page holds unsaved changes. */
    boolean isModified();
}
