package t3.utils.settings;

/**
 * The view that document results open in.
 */
public enum ViewMode {
    TREE_VIEW,
    TABLE_VIEW,
    JSON_VIEW
}
