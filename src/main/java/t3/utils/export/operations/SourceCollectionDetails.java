/*
 * Holds the connection id, database and collection that an import reads, and converts them to and
 * from a map. The id is stored as text. A null id is written as null and read back as null, so
 * toMap and fromMap round-trip.
 */
package t3.utils.export.operations;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The collection a collection import reads.
 */
public class SourceCollectionDetails {

    private final UUID connectionId;
    private final String database;
    private final String collection;

    private SourceCollectionDetails(UUID connectionId, String database, String collection) {
        this.connectionId = connectionId;
        this.database = database;
        this.collection = collection;
    }

    public static SourceCollectionDetails of(UUID connectionId, String database, String collection) {
        return new SourceCollectionDetails(connectionId, database, collection);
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

    Map toMap() {
        Map map = new HashMap();
        map.put("connectionId", connectionId == null ? null : connectionId.toString());
        map.put("database", database);
        map.put("collection", collection);
        return map;
    }

    static SourceCollectionDetails fromMap(Map map) {
        String id = (String) map.get("connectionId");
        // UUID.fromString throws IllegalArgumentException on text that is not a UUID.
        return of(id == null ? null : UUID.fromString(id), (String) map.get("database"), (String) map.get("collection"));
    }
}
