/*
 * Runs one deletion pass on its own daemon thread. It reads matching documents in batches of 1000,
 * deletes each batch by _id on the server, then submits copies of the deleted documents to a
 * DeletionSession for storage. A failed server delete or a storage failure stops the cursor and
 * aborts the session. The first recorded error, otherwise the session's failure, completes the
 * caller's future together with the deleted count.
 */
package app.deletion;

import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.DeleteResult;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.operations.LinkHolder;
import t3.operations.deletion.errors.RequestRejectedException;
import app.utils.connman.Connection3;
import t3.utils.CopyCanceledException;

class DeletionThread extends Thread {

    private final Document filter;
    private final Connection3 connection;
    private final String databaseName;
    private final String collectionName;
    private final CompletableFuture future;
    /**
     * Set by the overridden interrupt and checked once per batch.
     */
    private volatile boolean cancelled;
    final DeletionWorker owner;

    public DeletionThread(DeletionWorker owner, String name, Document filter, Connection3 connection, String databaseName, String collectionName, CompletableFuture future) {
        super(name);
        this.owner = owner;
        setDaemon(true);
        this.filter = filter;
        this.connection = connection;
        this.databaseName = databaseName;
        this.collectionName = collectionName;
        this.future = future;
    }

    @Override
    public void run() {
        // Running total of documents the server reported deleted; every completion reports it,
        // including failures.
        int num = 0;
        try {
            MongoDatabase mongoDatabase = connection.getDatabase(databaseName);

            long startedAt = System.nanoTime();
            LocalDateTime startDateTime = LocalDateTime.now();
            // Gathers errors from this thread and from storage callbacks; only the first is
            // reported.
            AtomicReference<List<Throwable>> errors = new AtomicReference<>(new ArrayList<>());
            DeletionSession storeSession = new DeletionSession(connection, databaseName, collectionName, startedAt, startDateTime);
            try (DocumentCursor documentCursor = new DocumentCursor(mongoDatabase, filter, collectionName)) {
                // An empty result skips storage preparation entirely and completes with a count of
                // 0.
                if (documentCursor.hasNext()) {
                    storeSession.start();

                    while (documentCursor.hasNext()) {

                        // Cancellation completes the future with the count so far and a
                        // cancellation error, and cancels the writer instead of letting it drain.
                        if (cancelled) {
                            storeSession.cancel();
                            future.complete(new LinkHolder(num, new CopyCanceledException("Canceled by user")));
                            Thread.currentThread().interrupt();
                            return;
                        }

                        // Documents are removed from the server first, then handed to the store
                        List docs = documentCursor.nextBatch(1000);
                        PendingBatch pendingBatch = owner.toBatch(startedAt, startDateTime, docs);
                        // Deleting by the batch's own _id list removes only documents this cursor
                        // has read.
                        LinkHolder deleteResult = owner.deleteDocuments(connection, databaseName, collectionName, pendingBatch.ids);
                        if (deleteResult.hasError()) {
                            Throwable ex = deleteResult.getError();
                            Logger.error("Failed to delete docs from mongo server.\n", ex);
                            // Once the cursor is stopped, hasNext is false, so the loop ends after
                            // this iteration and the writer drains what is queued.
                            documentCursor.stop();
                            storeSession.abort();
                            errors.get().add(ex);
                            continue;
                        }

                        // An unacknowledged delete is logged, but its documents are neither
                        // counted nor stored, and reading continues.
                        if (!((DeleteResult) deleteResult.getValue()).wasAcknowledged()) {
                            Logger.error("Mongo server didn't acknowledge the request for deletion.");
                            continue;
                        }

                        num += ((DeleteResult) deleteResult.getValue()).getDeletedCount();

                        try {

                            // Storage failures arrive on the returned future. The callback stops
                            // the cursor, aborts the session and records the exception's cause.
                            storeSession.submit(pendingBatch.entries)
                                    .exceptionally(throwable -> {
                                        documentCursor.stop();
                                        storeSession.abort();
                                        errors.get().add(((Throwable) throwable).getCause());
                                        return null;
                                    });

                        } catch (RequestRejectedException e) {
                            Logger.error("File storage didn't accept the request for store deleted documents.");
                            documentCursor.stop();
                        }
                    }
                    // Ending input lets the writer exit once the queue is empty; awaitCompletion
                    // blocks until its run has finished.
                    storeSession.endInput();
                    storeSession.awaitCompletion();
                }
            }

            // Order of precedence: an error recorded here, then a writer failure captured by the
            // session's handler, else success with the count.
            if (!errors.get().isEmpty())
                future.complete(new LinkHolder(num, errors.get().get(0)));
            else if (storeSession.hasFailed()) {
                Logger.error(storeSession.getFailure());
                future.complete(new LinkHolder(num, storeSession.getFailure()));
            } else
                future.complete(new LinkHolder(num));

        } catch (Throwable e) {
            Logger.error(e);
            // Any other throwable, such as one from the session constructor or the cursor,
            // completes the future with the count reached.
            future.complete(new LinkHolder(num, e));
            Thread.currentThread().interrupt();
        }
    }


    @Override
    public void interrupt() {
        // Overridden to only set the flag checked between batches, so a blocking cursor or delete
        // call is not woken.
        this.cancelled = true;
    }
}
