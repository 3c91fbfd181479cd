package t3.utils;

/**
 * A collation document that can't be turned into a collation.
 */
public class CollationParseException extends Exception {

    public CollationParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
