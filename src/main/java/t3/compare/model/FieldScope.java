package t3.compare.model;

/**
 * Which fields a comparison looks at: all of them, or only the included ones.
 */
public enum FieldScope {
    ALL_FIELDS, SELECTED_FIELDS
}
