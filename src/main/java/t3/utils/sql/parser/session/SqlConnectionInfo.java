/*
 * Holds the connection, database name and default collection that SQL statements run against, set
 * once at construction; none is checked for null here, and SqlSession checks them before querying.
 */
package t3.utils.sql.parser.session;

import app.utils.connman.Connection3;

/**
 * The connection, database and default collection that SQL statements run against.
 */
public class SqlConnectionInfo {

    private final Connection3 connection;
    private final String database;
    private final String collection;

    public SqlConnectionInfo(Connection3 connection, String database, String collection) {
        this.connection = connection;
        this.database = database;
        this.collection = collection;
    }

    public Connection3 getConnection() {
        return connection;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }
}
