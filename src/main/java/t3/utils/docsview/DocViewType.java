package t3.utils.docsview;

import t3.utils.settings.ViewMode;

/**
 * The three ways a documents view shows its documents.
 */
public enum DocViewType {
    TABLE,
    TREE,
    JSON;

    /** The view type of the view mode kept in the settings. */
    public static DocViewType of(final ViewMode mode) {
        if (mode == ViewMode.TREE_VIEW) {
            return TREE;
        }
        return mode == ViewMode.JSON_VIEW ? JSON : TABLE;
    }
}
