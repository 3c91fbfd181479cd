package t3.utils;

/**
 * What a tab's navigation path leads to; its label heads the path.
 */
public enum NavigationType {
    COLLECTION("Collection"),
    VIEW("View"),
    SQL("SQL"),
    COLLECTION_HISTORY("Collection History");

    private final String label;

    NavigationType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
