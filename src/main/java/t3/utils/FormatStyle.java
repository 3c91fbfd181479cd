package t3.utils;

/**
 * How a JSON formatter writes values.
 */
public enum FormatStyle {
    /** Field values only, without the type wrappers of extended JSON. */
    FIELD_VALUE_ONLY
}
