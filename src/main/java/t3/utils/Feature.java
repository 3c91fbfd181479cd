/*
 * Maps each licensed feature to its display name and the least edition that includes it. Because
 * Edition compares by declaration order, getEnablingEditions returns that edition and every later
 * one. minimumEnablingEdition gives the single threshold used when telling the user where a
 * feature starts.
 */
package t3.utils;

import static t3.utils.Edition.CORE;
import static t3.utils.Edition.ENTERPRISE;
import static t3.utils.Edition.FREE;
import static t3.utils.Edition.PRO;

import java.util.Arrays;
import java.util.List;

/**
 * A licensed feature with its name and the least edition that includes it; every more valuable
 * edition includes it too.
 */
public enum Feature {
    /**
     * Constants are grouped by their least edition, FREE first; the methods below depend only on
     * the edition argument, not on where a constant sits.
     */
    INTELLISHELL("IntelliShell", FREE),
    USERS_TAB("User Manager", FREE),
    ROLES_TAB("Role Manager", FREE),
    SERVER_STATUS_CHARTS("Server Status Charts", FREE),
    CURRENT_OPERATIONS("Current Operations", FREE),
    COLLECTION_STATISTICS("Collection Statistics", FREE),
    DATABASE_STATISTICS("Database Statistics", FREE),
    CONNECTION_COLORING("Connection Colouring", FREE),
    TAB_COLORING("Tab Colouring", FREE),
    GRIDFS_TAB("GridFS", FREE),
    GRIDFS_BUCKET_MANAGEMENT("GridFS Bucket Management", FREE),
    ITEM_ALIAS("Aliases", FREE),
    ITEM_ANNOTATIONS("Notes", FREE),
    EXPORT_CONNECTION_TREE_ITEM("Export Connections", FREE),
    EXPORT_TO_JSON("Export to JSON", FREE),
    EXPORT_TO_CSV("Export to CSV", FREE),
    EXPORT_ENTIRE_COLLECTION("Export Entire Collection", FREE),
    IMPORT_FROM_JSON("Import from JSON", FREE),
    COLLECTION_TAB("Collection Tab", CORE),
    VISUAL_QUERY_BUILDER("Visual Query Builder", CORE),
    AGGREGATION_EDITOR("Aggregation Editor", CORE),
    TASKS("Tasks and Scheduler", CORE),
    INTELLISHELL_SCRIPT_TASK("IntelliShell Script Tasks", CORE),
    SAVED_QUERIES_AND_HISTORY("Saved Queries and History", CORE),
    SESSION_RESTORE("Session Restore", CORE),
    COPY_CONNECTION_TREE_ITEMS("Copy and Paste of Tree Items", CORE),
    MAP_REDUCE("Map-Reduce", CORE),
    VALUE_SEARCH("Value Search", CORE),
    READ_ONLY_LOCK("Read-Only Connections", CORE),
    TREE_VIEW_SEARCH("Tree View Search", CORE),
    TABLE_VIEW_SEARCH("Table View Search", CORE),
    ADD_FIELD("Add Field", CORE),
    RENAME_FIELD("Rename Field", CORE),
    REMOVE_FIELD("Remove Field", CORE),
    EDIT_VALUE_TYPE("Edit Value Type", CORE),
    ADD_EDIT_VALIDATORS("Validators", CORE),
    VISUAL_EXPLAIN("Visual Explain", CORE),
    AI_HELPER("AI Helper", CORE),
    EXPORT_TO_ANOTHER_COLLECTION("Export to Another Collection", CORE),
    EXPORT_FIND_QUERY("Export Query Results", CORE),
    EXPORT_AGGREGATION_QUERY("Export Aggregation Results", CORE),
    EXPORT_CURRENT_CURSOR("Export Current Cursor", CORE),
    EXPORT_SELECTED_DOCUMENTS("Export Selected Documents", CORE),
    IMPORT_FROM_ANOTHER_COLLECTION("Import from Another Collection", CORE),
    SQL_QUERY("SQL Query", PRO),
    SQL_IMPORT("SQL Import", PRO),
    SQL_EXPORT("SQL Export", PRO),
    QUERY_CODE_GENERATION("Query Code", PRO),
    SCHEMA_EXPLORER("Schema Explorer", PRO),
    COMPARE_AND_SYNC("Data Compare and Sync", PRO),
    SQL_MIGRATION("SQL Migration", ENTERPRISE),
    DATA_MASKING("Data Masking", ENTERPRISE),
    RESCHEMA("Reschema", ENTERPRISE),
    ENTERPRISE_URI("Enterprise Authentication", ENTERPRISE),
    PYLO("Incremental Export", ENTERPRISE);

    /**
     * Display name shown to the user, for example in the message naming the edition that includes
     * the feature.
     */
    private final String feature;
    /**
     * Threshold edition; every edition that compares at or above it also includes the feature.
     */
    private final Edition edition;

    Feature(String feature, Edition edition) {
        this.feature = feature;
        this.edition = edition;
    }

    public String getFeature() {
        return feature;
    }

    /**
     * Returned as stored, so for AI_HELPER it is CORE.
     */
    public Edition minimumEnablingEdition() {
        return edition;
    }

    /**
     * Keeps the editions that compare at or above the threshold, in declaration order: for PRO
     * that is PRO and ENTERPRISE, and for FREE all four.
     */
    public List<Edition> getEnablingEditions() {
        return Arrays.stream(Edition.values()).filter(e -> e.compareTo(edition) >= 0).toList();
    }
}
