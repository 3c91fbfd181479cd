package t3.utils;

import app.utils.connman.Connection3;

/**
 * Where an action points in the connection tree: a connection, and optionally a database and a
 * collection of it (null when not chosen).
 */
public class NodeTarget {

    public final Connection3 connection;
    public final String databaseName;
    public final String collectionName;

    public NodeTarget(Connection3 connection, String databaseName, String collectionName) {
        this.connection = connection;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
    }
}
