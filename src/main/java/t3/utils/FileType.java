package t3.utils;

/**
 * The kinds of files editor tabs load and save: a name for dialog titles and the dialog filters.
 */
public enum FileType {
    JAVASCRIPT("Script", FileDialogFilters.SCRIPT_FILES, FileDialogFilters.ALL_FILES),
    SQL("SQL Script", FileDialogFilters.SQL_FILES, FileDialogFilters.ALL_FILES);

    private final String name;
    private final FileDialogFilters[] filters;

    FileType(String name, FileDialogFilters... filters) {
        this.name = name;
        this.filters = filters;
    }

    public String getName() {
        return name;
    }

    public FileDialogFilters[] getFilters() {
        return filters.clone();
    }
}
