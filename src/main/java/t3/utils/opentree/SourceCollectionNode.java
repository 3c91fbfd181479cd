/*
 * Records where a copied index came from: its connection, database name, collection name and index
 * name, all fixed at construction. It does not extend DataSourceNode, so it has no parent, alias,
 * note or star of its own.
 */
package t3.utils.opentree;

import app.utils.connman.Connection3;

/**
 * An index copied from the connection tree, by its connection, database, collection and name.
 */
public class SourceCollectionNode {

    private final Connection3 connection;
    private final String databaseName;
    private final String collectionName;
    private final String indexName;

    public SourceCollectionNode(Connection3 connection, String databaseName, String collectionName, String indexName) {
        this.connection = connection;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.indexName = indexName;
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

    public String getIndexName() {
        return indexName;
    }
}
