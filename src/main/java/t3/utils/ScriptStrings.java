package t3.utils;

/**
 * Helpers for writing values into mongo shell script text.
 */
public final class ScriptStrings {

    private ScriptStrings() {
    }

    /** Escapes backslashes and double quotes so the text can sit inside "..." in a script. */
    public static String escapeQuotes(String text) {
        return text == null ? "" : text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
