/*
 * Feeds batches of deleted-document entries to a background DeletionWriter through a shared queue
 * and exposes the run's completion, failure and cancellation. The constructor initializes the
 * store and registers the run in the shared registry. start prepares storage and launches the
 * writer; callers then submit batches, call endInput and wait with awaitCompletion.
 */
package app.deletion;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.pmw.tinylog.Logger;

import t3.operations.deletion.errors.DeletionRequestException;
import t3.operations.deletion.errors.RequestRejectedException;
import t3.operations.store.DatabaseRef;
import t3.operations.store.persistence.DeletedDocumentStore;
import t3.operations.store.persistence.StoreException;
import app.utils.connman.Connection3;

public class DeletionSession {
    public static final ActiveRegistry activeRegistry = new ActiveRegistry();
    /**
     * Unbounded queue of Assignment objects, drained by the writer thread.
     */
    final LinkedBlockingQueue queue = new LinkedBlockingQueue();
    private final DeletionWriter writer;
    private final DeletedDocumentStore store;
    private final String collectionName;

    /**
     * Set by SessionErrorHandler when the writer thread ends with an uncaught exception.
     */
    volatile Throwable failure;
    volatile boolean cancelled = false;

    public DeletionSession(Connection3 connection, String dbName, String collName, long startedAt, LocalDateTime startDateTime) throws StoreException {
        this.collectionName = collName;
        this.store = new DeletedDocumentStore(new DatabaseRef(connection, dbName));
        store.init(collName);

        this.writer = new DeletionWriter(this, "App::" + DeletionWriter.class.getSimpleName(), collName,
                startDateTime, startedAt, store);
        // An exception escaping the writer's run lands in failure and also sets cancelled.
        writer.setUncaughtExceptionHandler(new SessionErrorHandler(this));

        activeRegistry.register(collName, startedAt);
    }

    public void start() throws DeletionRequestException {
        try {
            store.prepareStorage(collectionName);
            store.prepareSummaries(collectionName);
        } catch (StoreException e) {
            Logger.error(e);
            throw new DeletionRequestException(e);
        }
        writer.start();
    }

    public boolean awaitCompletion() throws InterruptedException {
        return writer.awaitCompletion();
    }

    public void endInput() {
        writer.endInput();
    }

    public boolean hasFailed() {
        return failure != null;
    }

    public void abort() {
        // Ends input without cancelling the writer, so assignments already queued are still
        // stored.
        cancelled = true;
        writer.endInput();
    }

    public void cancel() {
        cancelled = true;
        // The writer's interrupt only sets its cancelled flag, so the next assignment it polls
        // fails with a cancellation.
        writer.interrupt();
    }

    /**
     * Rejects new work once cancelled. Otherwise it pauses once for two seconds when more than two
     * assignments are waiting, then enqueues. A null or empty list comes back as an already-failed
     * future and is not thrown.
     */
    public CompletableFuture submit(List entries) throws DeletionRequestException {
        if (cancelled)
            throw new RequestRejectedException("No assignments accepted");

        // Back off briefly when the writer falls behind
        if (queue.size() > 2)
            LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(2));
        try {
            if (entries == null || entries.isEmpty())
                throw new DeletionRequestException("Documents list is null or empty");

            CompletableFuture future = new CompletableFuture();
            queue.add(new Assignment(entries, future));
            return future;

        } catch (Exception e) {
            Logger.error(e);
            return CompletableFuture.failedFuture(e);
        }
    }

    public Throwable getFailure() {
        return failure;
    }
}
