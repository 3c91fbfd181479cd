/*
 * Base of the runnable queries: it keeps the connection, database and collection names, and
 * subclasses open cursors through target(). Only the names are stored; the collection handle is
 * looked up when needed.
 */
package t3.utils.query.model;

import org.bson.Document;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import app.utils.connman.Connection3;

/**
 * A query against one collection of a connection, able to open a cursor over its documents.
 */
public abstract class QueryBase {

    protected final Connection3 connection;
    protected final String database;
    protected final String collection;

    protected QueryBase(Connection3 connection, String database, String collection) {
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

    /**
     * Resolved from the connection on every call, so each cursor uses the current database and
     * collection handles.
     */
    protected MongoCollection<Document> target() {
        return connection.getDatabase(database).getCollection(collection);
    }

    public abstract MongoCursor<Document> openCursor();
}
