/*
 * Copies the converted rows of a SchemaReadRequest into a dispatch writer in the order begin,
 * write per row, finish, close, then passes the outcome to each SchemaListener. The job itself
 * cannot be cancelled; a cancelled listener just drops the result.
 */
package t3.utils.preview.sampling.jobs;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import t3.utils.DocumentConverter;
import t3.utils.pipeline.dispatch.writer.DispatchContext;
import t3.utils.pipeline.dispatch.writer.IDispatchDocumentWriter;
import t3.utils.preview.sampling.requests.SchemaReadRequest;

/**
 * Reads a sample of a SQL table into a writer, then tells its listeners.
 */
public class SchemaReadJob implements Runnable {

    private final SchemaReadRequest request;
    private final IDispatchDocumentWriter recipient;
    private final List<SchemaListener> listeners = new ArrayList<>();

    public SchemaReadJob(SchemaReadRequest request, IDispatchDocumentWriter recipient) {
        this.request = request;
        this.recipient = recipient;
    }

    public void addListener(SchemaListener listener) {
        listeners.add(listener);
    }

    @Override
    public void run() {
        Throwable error = null;
        long index = 0;
        try {
            recipient.begin();
            // read returns the whole sample as a list, so all rows are fetched before the first
            // write.
            for (Document document : request.read()) {
                recipient.write(DocumentConverter.fromBson(document), new DispatchContext(null, index++));
            }
            recipient.finish(new DispatchContext(null, index));
        } catch (RuntimeException e) {
            error = e;
        } finally {
            recipient.close();
        }
        // Listeners hear after close, on the thread that ran the job, each with the same error or
        // null.
        for (SchemaListener listener : listeners) {
            listener.done(error);
        }
    }
}
