/*
 * The two choices offered when a source changes, each with the text shown to the user;
 * KEEP_CURRENT_CONFIGURATION is the default.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.undoable;

/**
 * What happens to the masking configuration when a unit's source changes.
 */
enum SourceChangeMode {
    KEEP_CURRENT_CONFIGURATION("Keep the current data masking configuration"),
    CREATE_NEW_CONFIGURATION("Scan the new source and create a default configuration");

    static final SourceChangeMode DEFAULT = KEEP_CURRENT_CONFIGURATION;

    private final String description;

    SourceChangeMode(String description) {
        this.description = description;
    }

    String getDescription() {
        return description;
    }

    /**
     * The index is the declaration order, so reordering the constants changes each choice's index.
     */
    int getIndex() {
        return ordinal();
    }
}
