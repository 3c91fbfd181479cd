package t3.restore.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.bson.Document;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.ReplaceOneModel;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.WriteModel;

import app.utils.connman.Connection3;
import t3.operations.store.DatabaseRef;
import t3.operations.store.persistence.DeletedDocumentStore;
import t3.restore.ids.IdSelection;
import t3.utils.CopyCanceledException;

/**
 * Writes the documents kept by a delete back into the collection, in batches of 1000, on a
 * background thread. Each instance runs one restore at a time.
 */
public class CollectionRestorer {
    private final Connection3 target;
    private final String databaseName;
    private final DeletedDocumentStore store;
    private volatile boolean cancelled;
    private volatile boolean finished = true;
    private volatile boolean failed;

    /**
     * @param source what the restore was started from
     * @param historyConnection the connection whose history keeps the documents
     */
    public CollectionRestorer(Object source, Connection3 target, String databaseName, Connection3 historyConnection) {
        this.target = target;
        this.databaseName = databaseName;
        this.store = new DeletedDocumentStore(new DatabaseRef(historyConnection, databaseName));
    }

    /**
     * Restores the documents of the history entry: those in overwrite replace the document with
     * their id, those in skip are left out, those in asNew are inserted with a new id, and the
     * others are inserted. The future gives the number of documents written.
     */
    public CompletableFuture<Integer> restore(String collectionName, IdSelection overwrite, IdSelection skip, IdSelection asNew, long timestamp) {
        cancelled = false;
        failed = false;
        finished = false;
        return CompletableFuture.supplyAsync(() -> {
            try {
                MongoCollection<Document> collection = target.getDatabase(databaseName).getCollection(collectionName);
                List<WriteModel<Document>> batch = new ArrayList<>();
                int written = 0;
                for (String json : store.readDocuments(collectionName, timestamp, 0)) {
                    Document document = Document.parse(json);
                    Object id = document.get("_id");
                    if (skip.contains(id)) {
                        continue;
                    }
                    if (asNew.contains(id)) {
                        document.remove("_id");
                        batch.add(new InsertOneModel<>(document));
                    } else if (overwrite.contains(id)) {
                        batch.add(new ReplaceOneModel<>(Filters.eq("_id", id), document, new ReplaceOptions().upsert(true)));
                    } else {
                        batch.add(new InsertOneModel<>(document));
                    }
                    if (batch.size() == 1000) {
                        written += write(collection, batch);
                    }
                }
                return written + write(collection, batch);
            } catch (Exception e) {
                failed = !(e instanceof CopyCanceledException);
                throw new CompletionException(e);
            } finally {
                finished = true;
            }
        });
    }

    private int write(MongoCollection<Document> collection, List<WriteModel<Document>> batch) throws CopyCanceledException {
        if (cancelled) {
            throw new CopyCanceledException("Canceled by user");
        }
        int size = batch.size();
        if (size > 0) {
            collection.bulkWrite(new ArrayList<>(batch));
            batch.clear();
        }
        return size;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean hasFailed() {
        return failed;
    }
}
