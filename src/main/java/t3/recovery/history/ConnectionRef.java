package t3.recovery.history;

import app.utils.connman.Connection3;
import t3.operations.store.DatabaseRef;

/**
 * The database whose collection history is read.
 */
public class ConnectionRef extends DatabaseRef {
    public ConnectionRef(Connection3 connection, String databaseName) {
        super(connection, databaseName);
    }
}
