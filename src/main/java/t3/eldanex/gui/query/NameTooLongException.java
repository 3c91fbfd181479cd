package t3.eldanex.gui.query;

/**
 * Thrown when a query or folder name exceeds the allowed length.
 */
public class NameTooLongException extends Exception {

    public NameTooLongException(String message) {
        super(message);
    }
}
