/*
 * Builds ExportOptions for the places an export can start from, turning on only the scopes that
 * make sense there.
 */
package t3.utils.export.dialog;

import t3.utils.AppInfo;
import t3.utils.Feature;

public class ExportPresets {

    public static ExportOptions findQueryOptions() {
        ExportOptions options = new ExportOptions();
        // The lambda defers the feature check, so the answer reflects the feature state whenever
        // the dialog asks, not when the preset was built.
        options.enabledQuery = () -> AppInfo.hasFeature(Feature.EXPORT_FIND_QUERY);
        options.enabledEntireCollection = () -> AppInfo.hasFeature(Feature.EXPORT_ENTIRE_COLLECTION);
        return options;
    }

    public static ExportOptions aggregationQueryOptions() {
        ExportOptions options = new ExportOptions();
        options.enabledEntireCollection = () -> AppInfo.hasFeature(Feature.EXPORT_ENTIRE_COLLECTION);
        options.enabledQuery = () -> AppInfo.hasFeature(Feature.EXPORT_AGGREGATION_QUERY);
        return options;
    }

    public static ExportOptions cursorOptions() {
        ExportOptions options = new ExportOptions();
        // Only the cursor scope is switched on; the other three suppliers keep their default of
        // false.
        options.enabledCurrentCursor = () -> AppInfo.hasFeature(Feature.EXPORT_CURRENT_CURSOR);
        return options;
    }

    public static ExportOptions cursorSelectedOptions() {
        ExportOptions options = new ExportOptions();
        options.enabledCurrentCursor = () -> AppInfo.hasFeature(Feature.EXPORT_CURRENT_CURSOR);
        options.enabledSelectedDocs = () -> AppInfo.hasFeature(Feature.EXPORT_SELECTED_DOCUMENTS);
        return options;
    }

}
