/*
 * Starts one background DeletionThread per worker and gives it two helpers. One turns fetched
 * documents into a PendingBatch of ids plus stored copies; the other deletes a list of ids from
 * the collection. startDeletion returns the future that this thread completes, and a shutdown hook
 * cancels the thread.
 */
package app.deletion;

import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.DeleteResult;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bson.Document;
import org.bson.codecs.BsonTypeClassMap;
import org.bson.codecs.DocumentCodec;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import t3.operations.LinkHolder;
import t3.operations.store.model.DeletedDocument;
import app.utils.connman.Connection3;
import t3.utils.AppInfo;

public class DeletionWorker {

    /** Extended JSON keeps the BSON types (64-bit integers, decimals, dates) of the copies. */
    private static final JsonWriterSettings EXTENDED = JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).build();

    private DeletionThread thread;

    public CompletableFuture startDeletion(Document stage, Connection3 connection, String dbName, String collName) {
        // A worker runs at most one deletion; a second call throws instead of starting another
        // thread.
        if (thread != null)
            throw new RuntimeException("This worker is not supposed to be called several times.");

        // The hook only flags the thread, which then stops before its next batch.
        AppInfo.addShutdownHook(() -> cancel());

        CompletableFuture completionFuture = new CompletableFuture();
        thread = new DeletionThread(this, "App::" + DeletionWorker.class.getSimpleName(), stage, connection, dbName, collName, completionFuture);
        thread.start();

        return completionFuture;
    }

    private void cancel() {
        if (thread != null)
            thread.interrupt();
    }

    /**
     * Each document adds its _id to the delete list and a DeletedDocument holding the run's start
     * values, the id as a string and an extended-JSON copy. For example, 3 documents yield 3 ids
     * and 3 entries in the same order.
     */
    final PendingBatch toBatch(long startedAt, LocalDateTime startDateTime, Collection docs) {
        CodecRegistry codecRegistry = MongoClientSettings.getDefaultCodecRegistry();
        DocumentCodec codec = new DocumentCodec(codecRegistry, new BsonTypeClassMap());
        PendingBatch docsBatch = new PendingBatch();
        for (Document document : (Collection<Document>) docs)
            docsBatch.add(document.get("_id"), new DeletedDocument(startedAt, document.get("_id").toString(), startDateTime, document.toJson(EXTENDED, codec)));
        return docsBatch;
    }

    /**
     * Deletes every document whose _id is in the list with a single $in query. Exceptions come
     * back inside the LinkHolder instead of being thrown.
     */
    final LinkHolder deleteDocuments(Connection3 connection, String dbName, String collName, List ids) {
        try {
            Document by_id = new Document("_id", new Document("$in", ids));
            DeleteResult deleteResult = openCollection(connection, dbName, collName).deleteMany(by_id);
            return new LinkHolder(deleteResult);
        } catch (Exception e) {
            return new LinkHolder(e);
        }
    }

    private MongoCollection openCollection(Connection3 connection, String dbName, String collectionName) {
        MongoDatabase database = connection.getDatabase(dbName);
        MongoCollection collection = database.getCollection(collectionName);
        return collection;
    }
}
