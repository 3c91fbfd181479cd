package t3.operations.deletion.errors;

/**
 * The deletion session no longer accepts batches, because it was cancelled or failed.
 */
public class RequestRejectedException extends DeletionRequestException {
    public RequestRejectedException(String message) {
        super(message);
    }
}
