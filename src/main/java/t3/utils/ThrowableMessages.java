package t3.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the text shown to the user for an error.
 */
public final class ThrowableMessages {

    private ThrowableMessages() {
    }

    /**
     * The error's message (its class name when it has none), followed by the root cause's when
     * that differs, after the prefix and ": " unless the prefix is blank.
     */
    public static String format(String prefix, Throwable error) {
        String text = messageOf(error);
        Throwable root = error;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        if (root != error && !text.contains(messageOf(root))) {
            text += "\nCaused by: " + messageOf(root);
        }
        return StringUtils.isBlank(prefix) ? text : prefix + ": " + text;
    }

    private static String messageOf(Throwable error) {
        return StringUtils.isBlank(error.getMessage()) ? error.getClass().getSimpleName() : error.getMessage();
    }
}
