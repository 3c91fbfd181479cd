package t3.eldanex.gui.codegen;

/**
 * The screen whose query a code panel shows.
 */
public enum CodeOrigin {
    COLLECTION_TAB("Collection"),
    SQL_TAB("SQL"),
    AGGREGATION_EDITOR("Aggregate");

    private final String tabName;

    CodeOrigin(String tabName) {
        this.tabName = tabName;
    }

    public String getTabName() {
        return tabName;
    }
}
