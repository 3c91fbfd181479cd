package t3.utils.settings;

/**
 * The documents scanned for a preliminary schema of a document set.
 */
public enum ScanDataOption {
    FIRST_DOCUMENTS("First 1000 documents"),
    RANDOM_DOCUMENTS("1000 random documents"),
    ALL_DOCUMENTS("All documents");

    private final String label;

    ScanDataOption(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
