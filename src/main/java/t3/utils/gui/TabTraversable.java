package t3.utils.gui;

/**
 * Content that switches its own inner tabs on the next/previous tab keys.
 */
public interface TabTraversable {
    /** True when the content moved to its next inner tab, so the key is used up. */
    boolean traverseNextTab();

    boolean traversePreviousTab();
}
