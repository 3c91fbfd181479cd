package t3.eldanex.gui.intellishell;

/**
 * A tab that can stand for the view of its folder: when stacked, new views open like the folder's.
 */
public interface StackTab {

    /** How the tab opens views. */
    interface Options {
        boolean isStacked();
    }

    Options getOptions();

    /** The view that new views are opened like. */
    Object getFolder();
}
