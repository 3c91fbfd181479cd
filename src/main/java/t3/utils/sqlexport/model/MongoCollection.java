package t3.utils.sqlexport.model;

import java.util.UUID;

/**
 * The collection a schema was sampled from, with the sampled fields.
 */
public class MongoCollection {
    private final UUID connectionId;
    private final String database;
    private final String collection;
    private final SqlTableDef schema;

    public MongoCollection(UUID connectionId, String database, String collection, SqlTableDef schema) {
        this.connectionId = connectionId;
        this.database = database;
        this.collection = collection;
        this.schema = schema;
    }

    /** The fields sampled from the collection. */
    public SqlTableDef getSchema() {
        return schema;
    }

    public UUID getConnectionId() {
        return connectionId;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }
}
