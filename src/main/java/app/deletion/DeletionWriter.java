package app.deletion;

import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.pmw.tinylog.Logger;

import t3.operations.store.OperationType;
import t3.operations.store.model.DeletedDocument;
import t3.operations.store.model.OperationSummary;
import t3.operations.store.persistence.DeletedDocumentStore;
import t3.utils.CopyCanceledException;

/**
 * Stores the queued assignments, and keeps one summary row that starts as "begin" and ends as
 * "success", "deleted_nothing" or "failure".
 */
class DeletionWriter extends Thread {
    private final Object lock = new Object();
    private final String collectionName;
    private final LocalDateTime time;
    private final long startNanos;
    private volatile boolean cancelled = false;
    private volatile boolean inputEnded = false;
    private volatile boolean running = true;
    private final DeletedDocumentStore store;
    final DeletionSession session;

    public DeletionWriter(DeletionSession session, String name, String collectionName,
                          LocalDateTime time, long startNanos, DeletedDocumentStore store) {
        super(name);
        this.session = session;
        setDaemon(true);
        this.collectionName = collectionName;
        this.time = time;
        this.startNanos = startNanos;
        this.store = store;
    }

    @Override
    public void run() {
        try {
            int num = 0;
            long size = 0L;

            // The begin row has to exist first, because the final updateSummary must change
            // exactly one row.
            store.insertSummary(this.collectionName, new OperationSummary(startNanos, this.time, 0, 0L, OperationType.Delete, "begin"));
            Assignment assignment;

            // Keep polling until input has ended and the queue is drained
            while ((assignment = (Assignment) session.queue.poll(100, TimeUnit.MILLISECONDS)) != null || !inputEnded) {
                if (assignment == null)
                    continue;

                if (!cancelled) {
                    try {
                        int saved = store.storeDocuments(this.collectionName, assignment.entries);
                        // A partial store is treated as a failure of the whole assignment.
                        if (saved != assignment.entries.size())
                            throw new RuntimeException("Didn't manage to store deleted documents. Submitted for storing: " + assignment.entries.size() + ", stored: " + saved);
                        num += saved;
                        long assignmentSize = ((List<DeletedDocument>) assignment.entries).stream().map(entry -> entry.getSize()).reduce(0L, Long::sum);
                        size += assignmentSize;
                        assignment.future.complete(null);
                    } catch (Exception e) {
                        assignment.future.completeExceptionally(e);

                        store.updateSummary(this.collectionName,
                                new OperationSummary(startNanos, this.time, num, size, OperationType.Delete, "failure")
                        );

                        throw e;
                    }
                } else {
                    // Only this assignment is failed. Any others stay in the queue.
                    assignment.future.completeExceptionally(new CopyCanceledException("Canceled by user"));
                    break;
                }
            }
            // For example, three batches of 1000 give num 3000 and "success". No stored entries
            // gives "deleted_nothing".
            String reason = num == 0 ? "deleted_nothing" : "success";
            int updated = store.updateSummary(this.collectionName,
                    new OperationSummary(startNanos, this.time, num, size, OperationType.Delete, reason)
            );

            if (updated != 1)
                throw new RuntimeException("Didn't manage to update Document summary");

        } catch (Exception e) {
            Logger.error(e);
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } finally {
            // Runs on success and on failure alike, so awaitCompletion always returns.
            synchronized (lock) {
                running = false;
                lock.notifyAll();
            }
            DeletionSession.activeRegistry.unregister(startNanos);
        }
    }

    /**
     * Only sets the flag. A pending poll is not woken and still times out after 100 ms.
     */
    @Override
    public void interrupt() {
        this.cancelled = true;
    }

    public void endInput() {
        inputEnded = true;
    }

    /**
     * Blocks until run has finished, and always returns true.
     */
    public boolean awaitCompletion() throws InterruptedException {
        synchronized (lock) {
            while (running) {
                lock.wait();
            }
        }
        return true;
    }
}
