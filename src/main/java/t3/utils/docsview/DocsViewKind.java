package t3.utils.docsview;

/**
 * Where a documents panel shows results; used as the source name of exports and usage logs.
 */
public enum DocsViewKind {
    SQL_QUERY("SQL");

    private final String label;

    DocsViewKind(final String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
