package t3.utils;

/**
 * Which documents of a query an export takes: all of them, or only those selected in the results.
 */
public enum ExportSelectionListener {
    ALL_DOCUMENTS,
    SELECTED_DOCUMENTS;

    /** The stored choice for the editor's "selected documents only" state. */
    public static ExportSelectionListener toSelection(boolean selectedOnly) {
        return selectedOnly ? SELECTED_DOCUMENTS : ALL_DOCUMENTS;
    }

    /** The editor's "selected documents only" state for a stored choice (the constant or its name). */
    public static boolean fromSelection(Object selection) {
        return SELECTED_DOCUMENTS.name().equals(String.valueOf(selection));
    }
}
