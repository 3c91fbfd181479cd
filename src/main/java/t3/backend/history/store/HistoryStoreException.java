package t3.backend.history.store;

import t3.restore.common.errors.OperationException;

/**
 * The kept history of a collection could not be read or changed.
 */
public class HistoryStoreException extends OperationException {
    public HistoryStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
