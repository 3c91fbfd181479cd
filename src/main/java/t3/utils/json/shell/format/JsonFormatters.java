/*
 * Keeps two shared formatters, one indenting by two spaces and one writing each value on a single
 * line with no indent text.
 */
package t3.utils.json.shell.format;

/**
 * The JSON formatters of the application: indented and compact.
 */
public final class JsonFormatters {

    private static final JsonFormatter DEFAULT = new JsonFormatter(true, "  ");
    private static final JsonFormatter COMPACT = new JsonFormatter(false, "");

    private JsonFormatters() {
    }

    public static JsonFormatter getDefault() {
        return DEFAULT;
    }

    public static JsonFormatter getCompact() {
        return COMPACT;
    }
}
