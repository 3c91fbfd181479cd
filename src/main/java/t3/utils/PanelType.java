package t3.utils;

/**
 * The kind of source editor shown in an export panel.
 */
public enum PanelType {
    MONGO_QUERY
}
