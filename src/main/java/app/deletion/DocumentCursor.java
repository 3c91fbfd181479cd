/*
 * Wraps a find cursor over the filtered collection, fetching 10000 documents per server round trip
 * and handing them out in batches sized by the caller. stop lets another thread end iteration
 * early without closing the cursor.
 */
package app.deletion;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class DocumentCursor implements Closeable {

    private final MongoCursor cursor;
    private volatile boolean stopped = false;

    public DocumentCursor(MongoDatabase database, Document filter, String collectionName) {
        MongoCollection collection = database.getCollection(collectionName);
        FindIterable findIterable = collection.find(filter).batchSize(10_000);
        this.cursor = findIterable.cursor();
    }

    public boolean hasNext() {
        // Once stopped, this reports no more documents even if the server cursor still has some.
        return cursor.hasNext() && !stopped;
    }

    /**
     * Returns up to limit documents, fewer at the end, and ignores the stop flag.
     */
    public List nextBatch(int limit) {
        List docs = new ArrayList();
        while (cursor.hasNext() && docs.size() < limit)
            docs.add(cursor.next());
        return docs;
    }

    @Override
    public void close() {
        cursor.close();
    }

    public void stop() {
        this.stopped = true;
    }
}
