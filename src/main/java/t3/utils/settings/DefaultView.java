package t3.utils.settings;

import java.util.Arrays;

import t3.utils.Feature;

/**
 * The tab that opens for a collection by default, with the feature it needs.
 */
public enum DefaultView {
    COLLECTION_VIEW("Collection Tab", Feature.COLLECTION_TAB),
    INTELLISHELL("IntelliShell", Feature.INTELLISHELL),
    SQL("SQL Query", Feature.SQL_QUERY),
    AGGREGATION_BUILDER("Aggregation Editor", Feature.AGGREGATION_EDITOR);

    private final String label;
    private final Feature feature;

    DefaultView(String label, Feature feature) {
        this.label = label;
        this.feature = feature;
    }

    public Feature getAppFeature() {
        return feature;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * The view shown as the given text, or the collection view when none is.
     */
    public static DefaultView fromString(String text) {
        return Arrays.stream(values()).filter(v -> v.label.equals(text)).findFirst().orElse(COLLECTION_VIEW);
    }
}
