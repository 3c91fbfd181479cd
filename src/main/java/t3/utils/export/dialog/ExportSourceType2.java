/*
 * Lists the places an export can start from, each with a short title, a one-line description and
 * the feature that gates it, in the same shape as ExportFormat.
 */
package t3.utils.export.dialog;

import t3.utils.Feature;

public enum ExportSourceType2 {

    CONNECTION_TREE_ITEM("Connection tree item", "Export items from the connection tree.", Feature.EXPORT_CONNECTION_TREE_ITEM),
    FIND_QUERY("Find query", "Export the results of a find query.", Feature.EXPORT_FIND_QUERY),
    AGGREGATE_QUERY("Aggregation query", "Export the results of an aggregation query.", Feature.EXPORT_AGGREGATION_QUERY);

    private final String descriptionTitle;
    private final String descriptionExtra;
    private final Feature appFeature;

    ExportSourceType2(String descriptionTitle, String descriptionExtra, Feature appFeature) {
        this.descriptionTitle = descriptionTitle;
        this.descriptionExtra = descriptionExtra;
        this.appFeature = appFeature;
    }

    public String getDescriptionTitle() {
        return descriptionTitle;
    }

    public String getDescriptionExtra() {
        return descriptionExtra;
    }

    /**
     * Every constant supplies a feature, so unlike ExportFormat this does not return null.
     */
    public Feature getAppFeature() {
        return appFeature;
    }

}
