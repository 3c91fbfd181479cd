/*
 * Lists four tool tabs, each carrying a fixed lowercase key that getStoreKey returns.
 */
package t3.eldanex.gui.bookmark;

public enum ToolTab {

    SQLTAB("sqltab"),
    AGGREGATION("aggregation"),
    MAPREDUCE("mapreduce"),
    INTELLISHELL("intellishell");

    private final String storeKey;

    ToolTab(String storeKey) {
        this.storeKey = storeKey;
    }

    public String getStoreKey() {
        return storeKey;
    }
}
