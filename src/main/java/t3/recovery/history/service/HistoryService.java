/*
 * Exposes the history store to its callers and turns each StoreException into a HistoryException,
 * which callers need not declare.
 */
package t3.recovery.history.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import t3.operations.store.model.OperationSummary;
import t3.operations.store.persistence.DeletedDocumentStore;
import t3.operations.store.persistence.StoreException;
import t3.recovery.history.ConnectionRef;
import t3.recovery.history.model.HistoryDocument;
import t3.recovery.history.model.HistoryEntry;

/**
 * Reads and prunes the kept deletes of a database's collections.
 */
public class HistoryService {
    private final DeletedDocumentStore store;

    public HistoryService(ConnectionRef database, int timeout, TimeUnit unit) {
        this.store = new DeletedDocumentStore(database);
    }

    /**
     * The finished deletes that kept documents, the latest first.
     */
    public List<HistoryEntry> listEntries(String collectionName) {
        List<HistoryEntry> entries = new ArrayList<>();
        try {
            for (OperationSummary summary : store.listSummaries(collectionName)) {
                // Leaves out deletes that kept no documents and those still marked "begin", and
                // keeps the store's latest-first order.
                if (summary.getCount() > 0 && !"begin".equals(summary.getStatus())) {
                    entries.add(new HistoryEntry(summary));
                }
            }
        } catch (StoreException e) {
            // HistoryException must be unchecked, since none of these methods declares a throws
            // clause.
            throw new HistoryException(e);
        }
        return entries;
    }

    public List<HistoryDocument> fetchDocuments(String collectionName, long id, int limit) {
        try {
            // A limit of 0 fetches all kept documents, and the returned list cannot be modified.
            return store.readDocuments(collectionName, id, limit).stream().map(HistoryDocument::new).toList();
        } catch (StoreException e) {
            throw new HistoryException(e);
        }
    }

    public void deleteEntry(String collectionName, long id) {
        try {
            // Succeeds even when the entry's files are already gone, since the store only deletes
            // files that exist.
            store.delete(collectionName, id);
        } catch (StoreException e) {
            throw new HistoryException(e);
        }
    }

    public void clearHistory(String collectionName) {
        try {
            // Removes every entry of the collection at once, documents and summaries alike.
            store.clear(collectionName);
        } catch (StoreException e) {
            throw new HistoryException(e);
        }
    }
}
