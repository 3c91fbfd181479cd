package t3.utils.export.query;

import t3.utils.db.reader.stream.DocumentStream;
import t3.utils.document.Document2;

/**
 * Hands each document of a stream, with the stream and its position, to a callback.
 */
public class DocumentScanner {

    /** Told of each scanned document. */
    @FunctionalInterface
    public interface ScanCallback {
        void accept(Document2 document, DocumentStream stream, long index);
    }

    /** Scans the whole stream, then runs onDone when given. */
    public void scan(DocumentStream stream, ScanCallback callback, Runnable onDone) {
        long index = 0;
        for (Document2 document : stream) {
            callback.accept(document, stream, index++);
        }
        if (onDone != null) {
            onDone.run();
        }
    }
}
