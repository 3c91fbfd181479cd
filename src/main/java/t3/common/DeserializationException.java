package t3.common;

/**
 * Stored data could not be read back, for example a file of an unknown version.
 */
public class DeserializationException extends RuntimeException {
    public DeserializationException(String message) {
        super(message);
    }
}
