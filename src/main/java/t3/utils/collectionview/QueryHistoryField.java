package t3.utils.collectionview;

/**
 * The keys of a collection query as stored in history and bookmarks.
 */
public enum QueryHistoryField {
    QUERY("query"),
    PROJECTION("projection"),
    SORT("sort"),
    LIMIT("limit"),
    SKIP("skip"),
    TIMESTAMP("timestamp"),
    ALLOW_DISK_USE("allowDiskUse"),
    COLLATION("collation");

    private final String fieldValue;

    QueryHistoryField(final String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getFieldValue() {
        return fieldValue;
    }
}
