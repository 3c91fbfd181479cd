package t3.utils.export.options;

/**
 * What a SQL import does when a row cannot be converted or written.
 */
public enum ErrorHandling {
    ABORT("Abort the import"), SKIP_ROW("Skip the row and continue");

    private final String description;

    ErrorHandling(String description) {
        this.description = description;
    }

    public String getUserFriendlyDescription() {
        return description;
    }
}
