package t3.utils;

/**
 * The help topics that tabs point to.
 */
public enum HelpKey {
    AGGREGATION
}
