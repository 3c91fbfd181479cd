package t3.recovery.history.service;

import t3.backend.history.store.HistoryStoreException;

/**
 * A request to the collection history failed.
 */
public class HistoryException extends HistoryStoreException {
    public HistoryException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
