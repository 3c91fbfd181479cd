package t3.utils;

/**
 * What a drag carries. Its name is the text put on the text transfer; the dragged items
 * themselves are read from the source's selection when they are dropped.
 */
public enum DragPayloadType {
    /** The nodes selected in the connection tree. */
    TREE_ITEMS
}
