/*
 * Holds the paste target for copied indexes: the connection, the database and collection names,
 * and the names of the indexes that collection already has. All four are set once in the
 * constructor and only read back.
 */
package t3.utils.opentree;

import java.util.List;

import app.utils.connman.Connection3;

/**
 * The collection copied indexes are pasted into, with the names of the indexes it has.
 */
public class IndexTargetNode {

    private final Connection3 connection;
    private final String databaseName;
    private final String collectionName;
    private final List<String> indexNames;

    public IndexTargetNode(Connection3 connection, String databaseName, String collectionName, List<String> indexNames) {
        this.connection = connection;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.indexNames = indexNames;
    }

    public Connection3 getConnection() {
        return connection;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    /**
     * Despite its name, returns the list of index names given to the constructor, the same list
     * and not a copy.
     */
    public List<String> getIndexNodes() {
        return indexNames;
    }
}
