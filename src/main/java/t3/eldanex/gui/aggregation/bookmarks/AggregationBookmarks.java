package t3.eldanex.gui.aggregation.bookmarks;

/**
 * Access to the store of saved aggregation queries under the name the resource tree uses.
 */
public final class AggregationBookmarks {

    private AggregationBookmarks() {
    }

    public static AggregationBookmarkStore getInstance() {
        return AggregationBookmarkStore.getInstance();
    }
}
