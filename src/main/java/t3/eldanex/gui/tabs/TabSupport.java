package t3.eldanex.gui.tabs;

/**
 * Tab content without a documents view that still copies its selection from the Edit menu.
 */
public interface TabSupport {

    void copy();
}
