package t3.utils.settings;

/**
 * How date values are displayed.
 */
public enum DateFormatOption {
    ISO,
    CURRENT_LOCALE
}
