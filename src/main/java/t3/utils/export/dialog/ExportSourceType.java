package t3.utils.export.dialog;

/**
 * The export source chosen in a collection tab, saved as the last choice of the export wizard.
 */
public enum ExportSourceType {
    ENTIRE_COLLECTION, CURRENT_QUERY, CURRENT_QUERY_RESULT, SELECTED_DOCUMENTS
}
