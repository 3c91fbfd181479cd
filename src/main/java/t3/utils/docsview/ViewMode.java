package t3.utils.docsview;

import t3.utils.settings.AppSettings;

/**
 * The view a documents view is asked to show; DEFAULT is the one chosen in the settings.
 */
public enum ViewMode {
    DEFAULT,
    TREE,
    TABLE,
    JSON;

    public DocViewType toType() {
        switch (this) {
            case TREE: return DocViewType.TREE;
            case TABLE: return DocViewType.TABLE;
            case JSON: return DocViewType.JSON;
            default: return DocViewType.of(AppSettings.getInstance().getViewMode());
        }
    }
}
