package t3.utils.status.errors;

/**
 * A failure whose message is all the user needs to see: it carries no cause and no stack of interest.
 */
public class MessageException extends RuntimeException {
    public MessageException(String message) {
        super(message, null, false, false);
    }
}
