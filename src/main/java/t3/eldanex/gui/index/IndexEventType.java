package t3.eldanex.gui.index;

/**
 * Represents the types of index events that can occur.
 */
public enum IndexEventType {
    INDEX_INFO_CHANGED,
    /**
     * Enables the apply button outright, without comparing against the original index.
     */
    INDEX_INFO_CHANGED_FORCEFUL,
    INDEX_COPIED,
    TIMESERIES_INDEX_MODIFIED;
}
