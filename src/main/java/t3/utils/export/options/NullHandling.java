package t3.utils.export.options;

/**
 * What a SQL import does with SQL NULL values.
 */
public enum NullHandling {
    SKIP_FIELD("Skip the field"), NULL_VALUE("Insert a null value");

    private final String description;

    NullHandling(String description) {
        this.description = description;
    }

    public String getUserFriendlyDescription() {
        return description;
    }
}
