package t3.utils;

import com.google.common.base.Throwables;

import org.apache.commons.lang3.StringUtils;

/**
 * Texts of common error messages.
 */
public final class ErrorMessages {

    private ErrorMessages() {
    }

    /** The prefix followed by the message of the error's root cause, or its type when it has none. */
    public static String format(String prefix, Throwable error) {
        Throwable root = Throwables.getRootCause(error);
        return prefix + (root.getMessage() != null ? root.getMessage() : root.getClass().getSimpleName());
    }

    public static String connectionLostTitle(String connection) {
        return StringUtils.capitalize(connection) + " Connection Lost";
    }

    public static String connectionLostMessage(String connection) {
        return "The " + connection + " connection is no longer available. Please select the connection again.";
    }

    public static String connectFailedTitle(String connection) {
        return StringUtils.capitalize(connection) + " Connection Failed";
    }

    public static String connectFailedMessage(String connection) {
        return "Could not connect to the " + connection + " server. Please check the connection settings and try again.";
    }
}
