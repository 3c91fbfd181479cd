/*
 * Reads a whole collection or view from the connection tree, either in full or only past a resume
 * value. read runs an unfiltered find on the database and collection held by ExportSource.
 * readAfter narrows the find with the inherited after(field, value) filter and sorts ascending on
 * that field. ExportUnit.export then keeps the field value of the last document written as its
 * next resume point.
 */
package t3.utils.export.source;

import java.util.Map;
import java.util.UUID;

import org.bson.Document;

import app.utils.connman.Connection3;

/**
 * A source picked in the connection tree: a server, database, collection or view, read whole.
 */
public abstract class TreeNodeSource extends ExportSource {

    protected TreeNodeSource(UUID connectionId, String database, String collection) {
        super(connectionId, database, collection);
    }

    protected TreeNodeSource(Map map) {
        super(map);
    }

    @Override
    public Iterable<Document> read(Connection3 connection) {
        return connection.getDatabase(database).getCollection(collection).find();
    }

    @Override
    public Iterable<Document> readAfter(Connection3 connection, String field, Object value) {
        // The ascending sort makes the last document iterated hold the largest field value
        // returned. ExportUnit.export stores that value as the resume point for the next run.
        return connection.getDatabase(database).getCollection(collection).find(after(field, value))
                .sort(new Document(field, 1));
    }
}
