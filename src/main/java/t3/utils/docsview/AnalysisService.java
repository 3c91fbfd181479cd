package t3.utils.docsview;

/**
 * The view a documents panel opens in; DEFAULT follows the settings, like ViewMode.DEFAULT.
 */
public enum AnalysisService {
    DEFAULT;

    public ViewMode toViewMode() {
        return ViewMode.DEFAULT;
    }
}
