package t3.recovery;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.bson.Document;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import app.utils.connman.Connection3;
import t3.compare.model.DocumentDiff;
import t3.compare.ui.DiffStatus;
import t3.comparison.model.Snapshot;
import t3.operations.store.DatabaseRef;
import t3.operations.store.persistence.DeletedDocumentStore;
import t3.operations.store.persistence.StoreException;
import t3.recovery.history.service.HistoryException;
import t3.utils.CopyCanceledException;

/**
 * Scans a history entry for restore conflicts on a background thread: the kept documents whose
 * _id is in the collection again with other content, next to the documents they would replace;
 * the details count the kept documents that are equal, differing or not in the collection.
 */
public class AnalysisService {
    private final MongoClient client;
    private final String databaseName;
    private final String collectionName;
    private final long entryId;
    private final DeletedDocumentStore store;
    private volatile boolean aborted;
    private volatile boolean finished = true;

    /**
     * @param comparison the comparison the result is shown in
     * @param historyConnection the connection whose history keeps the entry
     * @param entryId the id of the history entry
     */
    public AnalysisService(Object comparison, MongoClient client, String databaseName, Connection3 historyConnection,
                           String collectionName, long entryId) {
        this.client = client;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.entryId = entryId;
        this.store = new DeletedDocumentStore(new DatabaseRef(historyConnection, databaseName));
    }

    /**
     * The conflicts; the future fails with CopyCanceledException as cause when aborted.
     */
    public CompletableFuture<Snapshot> getConflictsAsync() {
        aborted = false;
        finished = false;
        return CompletableFuture.supplyAsync(() -> {
            try {
                return scan();
            } finally {
                finished = true;
            }
        });
    }

    public CompletableFuture<Snapshot> start() {
        return getConflictsAsync();
    }

    private Snapshot scan() {
        MongoCollection<Document> collection = client.getDatabase(databaseName).getCollection(collectionName);
        List<DocumentDiff> conflicts = new ArrayList<>();
        Map<DiffStatus, Long> details = new EnumMap<>(DiffStatus.class);
        Map<Object, Document> batch = new LinkedHashMap<>();
        try {
            List<String> lines = store.readDocuments(collectionName, entryId, 0);
            for (int i = 0; i < lines.size(); i++) {
                Document document = Document.parse(lines.get(i));
                batch.put(document.get("_id"), document);
                if (batch.size() < 1000 && i < lines.size() - 1) continue;
                if (aborted) throw new CompletionException(new CopyCanceledException("Canceled by user"));
                for (Document live : collection.find(Filters.in("_id", batch.keySet()))) {
                    Document kept = batch.remove(live.get("_id"));
                    if (kept == null) continue;
                    List<String> fields = new ArrayList<>(kept.keySet());
                    live.keySet().stream().filter(key -> !kept.containsKey(key)).forEach(fields::add);
                    fields.removeIf(key -> Objects.equals(String.valueOf(kept.get(key)), String.valueOf(live.get(key))));
                    DiffStatus status = fields.isEmpty() ? DiffStatus.NO_DIFF : DiffStatus.DIFFERING;
                    if (!fields.isEmpty()) conflicts.add(new DocumentDiff(live.get("_id"), status, kept, live, fields));
                    details.merge(status, 1L, Long::sum);
                }
                if (!batch.isEmpty()) details.merge(DiffStatus.SOURCE_ONLY, (long) batch.size(), Long::sum);
                batch.clear();
            }
        } catch (StoreException e) {
            throw new CompletionException(new HistoryException(e));
        }
        return new Snapshot(conflicts, details);
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isDone() {
        return finished;
    }

    /**
     * True while an aborted scan is still stopping.
     */
    public boolean isPaused() {
        return aborted && !finished;
    }

    public void abort() {
        aborted = true;
    }

    public void cancel() {
        abort();
    }
}
