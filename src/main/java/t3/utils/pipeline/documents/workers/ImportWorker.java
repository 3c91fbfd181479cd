/*
 * Copies documents from an iterable reader into a dispatch writer on whatever thread calls run:
 * begin, one write per converted document with a running index, finish, then close. The volatile
 * flags let other threads poll its state and ask it to stop.
 */
package t3.utils.pipeline.documents.workers;

import org.bson.Document;

import t3.utils.DocumentConverter;
import t3.utils.pipeline.dispatch.writer.DispatchContext;
import t3.utils.pipeline.dispatch.writer.IDispatchDocumentWriter;

/**
 * Moves the documents of a reader into a writer on the thread that runs it; it can be cancelled.
 */
public class ImportWorker implements Runnable {

    private final Iterable<Document> reader;
    private final IDispatchDocumentWriter writer;
    private WorkerCallback callback;
    private volatile boolean running;
    private volatile boolean done;
    private volatile boolean cancelled;

    public ImportWorker(Iterable<Document> reader, IDispatchDocumentWriter writer) {
        this.reader = reader;
        this.writer = writer;
    }

    public void setCallback(WorkerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        running = true;
        Throwable error = null;
        long index = 0;
        try {
            writer.begin();
            for (Document document : reader) {
                // Checked before each document, so a cancel lets the current write finish; finish
                // still runs with the count written so far.
                if (cancelled) {
                    break;
                }
                writer.write(DocumentConverter.fromBson(document), new DispatchContext(null, index++));
            }
            // The index now equals the number of documents written, e.g. 3 after three writes.
            writer.finish(new DispatchContext(null, index));
        } catch (RuntimeException e) {
            error = e;
        } finally {
            // Close runs even when begin, write or finish throws.
            writer.close();
            running = false;
            done = true;
        }
        // A cancelled worker reports nothing, not even a failure.
        if (callback != null && !cancelled) {
            callback.done(error);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isDone() {
        return done;
    }

    public void cancel() {
        cancelled = true;
    }
}
