package t3.eldanex.gui.filter;

/**
 * Tab content that edits a filter; found in a tab manager by its type.
 */
public interface FilterEditor {
}
