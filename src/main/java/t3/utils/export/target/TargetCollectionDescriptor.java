/*
 * Names a collection on a connection that documents are exported to or imported into. The
 * connection id, database and collection never change after construction. The descriptor can be
 * saved to a map with the id as text and read back, and matches tells whether an export source
 * reads from this same collection.
 */
package t3.utils.export.target;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import app.utils.connman.Connection3;
import t3.utils.export.query.ExportQueryTarget;

/**
 * A collection that documents are exported or imported into.
 */
public class TargetCollectionDescriptor {

    private final UUID connectionId;
    private final String database;
    private final String collection;

    public TargetCollectionDescriptor(UUID connectionId, String database, String collection) {
        this.connectionId = connectionId;
        this.database = database;
        this.collection = collection;
    }

    public TargetCollectionDescriptor(Connection3 connection, String database, String collection) {
        // A null connection gives a null id instead of failing.
        this(connection == null ? null : connection.getId(), database, collection);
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

    public String getCollectionName() {
        // Returns the same value as getCollection.
        return collection;
    }

    public String getFullName() {
        // For database "shop" and collection "orders" this gives "shop.orders"; a null part prints
        // as "null".
        return database + "." + collection;
    }

    /** Whether the source reads from this very collection. */
    public boolean matches(ExportQueryTarget source) {
        // All three parts must agree, and Objects.equals lets two null values match. Connection X
        // with "shop" and "orders" matches only a source on X reading shop.orders.
        return Objects.equals(connectionId, source.getConnectionId()) && Objects.equals(database, source.getDatabaseName())
                && Objects.equals(collection, source.getCollectionName());
    }

    public Map toMap() {
        Map map = new HashMap();
        // The UUID is stored as text so the map stays plain strings; fromMap parses it back.
        map.put("connectionId", connectionId == null ? null : connectionId.toString());
        map.put("database", database);
        map.put("collection", collection);
        return map;
    }

    public static TargetCollectionDescriptor fromMap(Map map) {
        // The map itself must be non-null; only a missing connection id is handled.
        String id = (String) map.get("connectionId");
        return new TargetCollectionDescriptor(id == null ? null : UUID.fromString(id), (String) map.get("database"),
                (String) map.get("collection"));
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
