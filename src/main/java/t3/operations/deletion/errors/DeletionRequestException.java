package t3.operations.deletion.errors;

/**
 * A deletion that keeps copies of the deleted documents could not be started or take a batch.
 */
public class DeletionRequestException extends Exception {
    public DeletionRequestException(String message) {
        super(message);
    }

    public DeletionRequestException(Throwable cause) {
        super(cause);
    }
}
