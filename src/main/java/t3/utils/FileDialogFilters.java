/*
 * Pairs each dialog filter's display name with its extension pattern; callers read both through
 * the getters, and one pattern string may hold several globs.
 */
package t3.utils;

/**
 * The file filters offered in open and save dialogs: a name and the extension patterns
 * (separated by ';').
 */
public enum FileDialogFilters {
    ALL_FILES("All Files", "*"),
    JSON_FILES("JSON Files (*.json)", "*.json"),
    TEXT_FILES("Text Files (*.txt)", "*.txt"),
    FILTER_XML("XML Files (*.xml)", "*.xml"),
    SQL_FILES("SQL Files (*.sql)", "*.sql"),
    SCRIPT_FILES("JavaScript Files (*.js)", "*.js"),
    /**
     * Several patterns are joined by ';' in one string, so this filter matches both .js and .txt
     * files.
     */
    SHELL_FILES("Shell Scripts (*.js, *.txt)", "*.js;*.txt"),
    MIGRATION_FILES("Migration Mappings (*.zip)", "*.zip"),
    SCHEMA_ANALYSIS("Schema Analysis Files (*.3tse)", "*.3tse");

    private final String name;
    private final String extensions;

    FileDialogFilters(String name, String extensions) {
        this.name = name;
        this.extensions = extensions;
    }

    public String getName() {
        return name;
    }

    public String getExtension() {
        return extensions;
    }
}
