/*
 * Lists the import kinds, each with its radio title, description, the task ItemType it opens and
 * the Feature that must be available, or null when the kind is always available.
 */
package t3.utils.export.imports;

import t3.schedule.model.ItemType;
import t3.utils.Feature;

/**
 * The kinds of import the import wizard offers, with the task type each opens and the feature
 * that gates it (none for CSV and BSON).
 */
public enum ImportChoice {
    /**
     * Declaration order is the order the import wizard shows the options, since it iterates
     * values(); constant names are also what it saves and parses back.
     */
    JSON("JSON", "Import JSON files or JSON from the clipboard.", ItemType.JSON_IMPORT, Feature.IMPORT_FROM_JSON),
    CSV("CSV", "Import a CSV file.", ItemType.CSV_IMPORT, null),
    SQL("SQL", "Import a table of a SQL database.", ItemType.SQL_IMPORT, Feature.SQL_IMPORT),
    BSON_ARCHIVE("BSON - mongodump archive", "Restore a mongodump archive file.", ItemType.BSON_ARCHIVE_IMPORT, null),
    BSON_FOLDER("BSON - mongodump folder", "Restore a mongodump folder.", ItemType.BSON_FOLDER_IMPORT, null),
    COLLECTION("Another collection", "Import the documents of another collection.", ItemType.COLLECTION_IMPORT,
            Feature.IMPORT_FROM_ANOTHER_COLLECTION);

    private final String title;
    private final String description;
    private final ItemType taskType;
    private final Feature feature;

    ImportChoice(String title, String description, ItemType taskType, Feature feature) {
        this.title = title;
        this.description = description;
        this.taskType = taskType;
        this.feature = feature;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public ItemType getTaskType() {
        return taskType;
    }

    public Feature getFeature() {
        return feature;
    }
}
