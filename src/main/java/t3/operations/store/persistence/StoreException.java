package t3.operations.store.persistence;

/**
 * The history files of a collection could not be read or written.
 */
public class StoreException extends Exception {
    public StoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
