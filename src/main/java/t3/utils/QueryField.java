package t3.utils;

/**
 * The JSON fields of a find query that an editor checks.
 */
public enum QueryField {
    QUERY("Query"),
    PROJECTION("Projection"),
    SORT("Sort");

    private final String description;

    QueryField(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
