/*
 * Stores every document a dispatch pipeline writes to it, in the order they arrive, so they can be
 * previewed later.
 */
package t3.utils.documents.pipeline.sinks;

import java.util.ArrayList;
import java.util.List;

import t3.utils.document.Document2;
import t3.utils.pipeline.dispatch.writer.DispatchContext;
import t3.utils.pipeline.dispatch.writer.IDispatchDocumentWriter;

/**
 * Keeps the documents written to it, for previews.
 */
public class DocumentBuffer implements IDispatchDocumentWriter {

    private final List<Document2> documents = new ArrayList<>();

    @Override
    public synchronized void write(Document2 document, DispatchContext context) {
        documents.add(document);
    }

    public synchronized List<Document2> getDocuments() {
        // Returns a copy made under the same lock as write, so callers can go through it while
        // writing continues.
        return new ArrayList<>(documents);
    }
}
