/*
 * Copies the documents of a reader into a writer with an ImportWorker. When the worker ends, each
 * listener added so far gets the failure, or null after success.
 */
package t3.utils.documents.pipeline.transfer;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import t3.utils.pipeline.dispatch.writer.IDispatchDocumentWriter;
import t3.utils.pipeline.documents.workers.ImportWorker;
import t3.utils.pipeline.documents.workers.WorkerCallback;

/**
 * Moves the documents of a reader into a writer, then tells its listeners.
 */
public class DocumentTransfer implements Runnable {

    private final ImportWorker worker;
    private final List<TransferListenerAdapter> listeners = new ArrayList<>();

    public DocumentTransfer(Iterable<Document> reader, IDispatchDocumentWriter writer) {
        worker = new ImportWorker(reader, writer);
        worker.setCallback(new WorkerCallback(error -> listeners.forEach(l -> l.transferEnded(error))));
    }

    /**
     * The callback goes through this list when the worker ends, so listeners added after that are
     * never told.
     */
    public void addListener(TransferListenerAdapter listener) {
        listeners.add(listener);
    }

    @Override
    public void run() {
        // The worker runs on the thread that calls run.
        worker.run();
    }
}
