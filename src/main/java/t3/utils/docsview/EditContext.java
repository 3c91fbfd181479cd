package t3.utils.docsview;

/**
 * The view in which a value was edited in place.
 */
public enum EditContext {
    TREE,
    TABLE
}
