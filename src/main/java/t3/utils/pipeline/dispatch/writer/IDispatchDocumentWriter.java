package t3.utils.pipeline.dispatch.writer;

import t3.utils.document.Document2;

/**
 * Receives the documents of a transfer: begin, one write per document, finish, then close.
 */
public interface IDispatchDocumentWriter {

    default void begin() {
    }

    void write(Document2 document, DispatchContext context);

    default void finish(DispatchContext context) {
    }

    default void close() {
    }
}
