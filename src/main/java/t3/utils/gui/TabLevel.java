package t3.utils.gui;

/**
 * Which level of a tab has the keyboard focus: the tab itself, or an inner folder of results or
 * pipeline stages, which page traversal then moves through.
 */
public enum TabLevel {
    TOP_LEVEL_TAB, RESULTS_TAB, STAGES
}
