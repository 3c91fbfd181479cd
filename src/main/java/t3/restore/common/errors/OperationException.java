/*
 * Carries history and restore failures as DbException; the message-only constructor passes a null
 * cause.
 */
package t3.restore.common.errors;

import t3.core.db.exceptions.DbException;

/**
 * A history or restore operation failed.
 */
public class OperationException extends DbException {
    public OperationException(String message) {
        super(message, null);
    }

    public OperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
