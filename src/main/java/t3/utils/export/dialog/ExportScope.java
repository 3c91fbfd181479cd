/*
 * Names the four ranges of documents an export can cover.
 */
package t3.utils.export.dialog;

public enum ExportScope {
    ENTIRE_COLLECTION,
    QUERY,
    QUERY_RESULTS,
    SELECTED_DOCS,
}
