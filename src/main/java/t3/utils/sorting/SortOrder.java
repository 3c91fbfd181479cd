package t3.utils.sorting;

/**
 * The direction a field sorts in.
 */
public enum SortOrder
{
    ASCENDING,
    DESCENDING
}
