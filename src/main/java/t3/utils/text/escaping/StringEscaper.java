package t3.utils.text.escaping;

/**
 * Escapes text that is stored in the settings files.
 */
public final class StringEscaper {

    private StringEscaper() {
    }

    /** Replaces control characters by Java escapes: a tab becomes "\t", U+0001 "\u0001". */
    public static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (!Character.isISOControl(c)) {
                sb.append(c);
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
