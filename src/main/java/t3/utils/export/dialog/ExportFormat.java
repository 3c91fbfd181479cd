/*
 * Lists the export formats a dialog can offer, each with a short title, a longer description and
 * the application feature that gates it. The descriptions are fixed when the enum class is
 * initialised, so the mongodump text embeds the application name as read at that moment.
 */
package t3.utils.export.dialog;

import t3.utils.AppInfo;
import t3.utils.Feature;

public enum ExportFormat {

    JSON("JSON", "Export to a JSON file.", Feature.EXPORT_TO_JSON),
    CSV("CSV", "Export to a CSV file. It is a general and simple human-readable file format used to store tabular data. It does not store any type information.", Feature.EXPORT_TO_CSV),
    SQL("SQL", "Export to a SQL file that can be imported with common SQL tools - for instance, via a SQL command line shell.", Feature.SQL_EXPORT),
    /**
     * Unlike the other constants, this one passes no feature, so getAppFeature returns null for it
     * and callers that check features must allow for that.
     */
    MONGODUMP("BSON - mongodump", "Export with mongodump, a binary format that will perform a full export, including indexes and other collection/view metadata. It is\n" +
            "lossless and supports full restoration of a server, database, collection or view. The export is performed using MongoDB's\n" +
            "'mongodump' and can be restored by both " + AppInfo.getName() + " and MongoDB's 'mongorestore' command line tool.\n" +
            "Note: In case of a view (MongoDB 3.4+), only the view's definition is exported (unless data is explicitly included in the export).", null),
    COLLECTION("To another collection", "Export to another collection.", Feature.EXPORT_TO_ANOTHER_COLLECTION);

    private final String descriptionTitle;
    private final String descriptionExtra;
    private final Feature appFeature;

    ExportFormat(String descriptionTitle, String descriptionExtra, Feature appFeature) {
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
     * Returns null for MONGODUMP; every other constant supplies a feature.
     */
    public Feature getAppFeature() {
        return appFeature;
    }

}
