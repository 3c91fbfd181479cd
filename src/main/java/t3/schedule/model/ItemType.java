/*
 * Lists every kind of item in the task tree. Each kind has the label shown to the user, the
 * licence feature it needs and its icon. FOLDER is the one kind that is not a task: it holds tasks
 * and other folders.
 */
package t3.schedule.model;

import t3.utils.Feature;
import t3.utils.gui.icons.IconName;

/**
 * The kinds of saved items in the task tree: the task types and folders.
 */
public enum ItemType {
    /**
     * A null feature, as for EXPORT, CSV_IMPORT, the two BSON imports and FOLDER, means the type
     * needs no feature.
     */
    EXPORT("Export", null, IconName.GlobalToolBarExport),
    RESCHEMA("Reschema", Feature.RESCHEMA, IconName.Reschema),
    /**
     * The two SQL migrations need the same feature but use different icons.
     */
    MIGRATION_TO_SQL("Migration to SQL", Feature.SQL_MIGRATION, IconName.GlobalToolBarSQLMigration),
    MIGRATION_FROM_SQL("Migration from SQL", Feature.SQL_MIGRATION, IconName.GlobalToolBarSQLMigration2),
    DATA_MASKING("Data Masking", Feature.DATA_MASKING, IconName.DataMasking),
    DCS("Data Compare & Sync", Feature.COMPARE_AND_SYNC, IconName.DCS),
    JSON_IMPORT("JSON Import", Feature.IMPORT_FROM_JSON, IconName.GlobalToolBarImport),
    CSV_IMPORT("CSV Import", null, IconName.GlobalToolBarImport),
    SQL_IMPORT("SQL Import", Feature.SQL_IMPORT, IconName.GlobalToolBarSQLImportExport),
    COLLECTION_IMPORT("Collection Import", Feature.IMPORT_FROM_ANOTHER_COLLECTION, IconName.GlobalToolBarImport),
    BSON_FOLDER_IMPORT("BSON Folder Import", null, IconName.GlobalToolBarImport),
    BSON_ARCHIVE_IMPORT("BSON Archive Import", null, IconName.GlobalToolBarImport),
    INTELLISHELL_SCRIPT("IntelliShell Script", Feature.INTELLISHELL_SCRIPT_TASK, IconName.IntelliShell),
    /**
     * FOLDER is added to the type filter of LoadTaskDialog so that tasks inside folders can be
     * reached.
     */
    FOLDER("Folder", null, IconName.LocalFolder);

    /**
     * This label builds dialog titles such as "Open Saved Export Task".
     */
    private final String description;
    private final Feature appFeature;
    private final IconName icon;

    ItemType(String description, Feature appFeature, IconName icon) {
        this.description = description;
        this.appFeature = appFeature;
        this.icon = icon;
    }

    public String getDescription() {
        return description;
    }

    /** The feature the type needs, or null when it needs none. */
    public Feature getAppFeature() {
        return appFeature;
    }

    public IconName getIcon() {
        return icon;
    }
}
