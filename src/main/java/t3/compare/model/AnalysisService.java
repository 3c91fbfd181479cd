/*
 * Describes one side of a comparison as immutable values: a connection id, the first host and
 * port, a database, a collection, and a query and projection held as JSON text. find turns those
 * texts into a MongoDB find on the client it is given. toMap and fromMap convert the whole
 * description to and from a plain map of strings and one integer, for saving.
 */
package t3.compare.model;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;

import app.utils.connman.ConnectionConfig;
import t3.utils.connman.hosts.HostPort;

/**
 * One side of a comparison: a collection of a connection, with the query and projection that
 * select the documents to compare.
 */
public class AnalysisService {
    private final UUID connectionId;
    private final String host;
    private final int port;
    private final String database;
    private final String collection;
    private final String query;
    private final String projection;

    /**
     * Takes the id and the first configured host and port from the config; host(config) is looked
     * up once for each of the two values.
     */
    public AnalysisService(ConnectionConfig config, String database, String collection, String query, String projection) {
        this(config.getId(), host(config).getHost(), host(config).getPort(), database, collection, query, projection);
    }

    /**
     * For when only the connection id is known: host stays null and port stays 0.
     */
    public AnalysisService(UUID connectionId, String database, String collection, String query, String projection) {
        this(connectionId, null, 0, database, collection, query, projection);
    }

    private AnalysisService(UUID connectionId, String host, int port, String database, String collection, String query, String projection) {
        this.connectionId = connectionId;
        this.host = host;
        this.port = port;
        this.database = database;
        this.collection = collection;
        this.query = query;
        this.projection = projection;
    }

    private static HostPort host(ConnectionConfig config) {
        List<HostPort> hosts = config.getHosts();
        // With no hosts configured, a default HostPort is used rather than calling get(0) on an
        // empty list.
        return hosts.isEmpty() ? new HostPort() : hosts.get(0);
    }

    /** The id of the connection. */
    public UUID getId() {
        return connectionId;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }

    public String getQuery() {
        return query;
    }

    public String getProjection() {
        return projection;
    }

    /** The selected documents, read through the client. */
    public FindIterable<Document> find(MongoClient client) {
        // Both texts are parsed as JSON on every call; "{}" for both selects every document with
        // all its fields, which is what the compare tab passes.
        return client.getDatabase(database).getCollection(collection).find(Document.parse(query)).projection(Document.parse(projection));
    }

    public Map toMap() {
        Map map = new HashMap();
        // Stored as text; fromMap parses it back with UUID.fromString, so connectionId must not be
        // null here.
        map.put("connectionId", connectionId.toString());
        map.put("host", host);
        map.put("port", port);
        map.put("database", database);
        map.put("collection", collection);
        map.put("query", query);
        map.put("projection", projection);
        return map;
    }

    public static AnalysisService fromMap(Map map) {
        // The port entry must be present, because the cast Integer is unboxed into the int
        // parameter.
        return new AnalysisService(UUID.fromString((String) map.get("connectionId")), (String) map.get("host"), (Integer) map.get("port"),
                (String) map.get("database"), (String) map.get("collection"), (String) map.get("query"), (String) map.get("projection"));
    }
}
