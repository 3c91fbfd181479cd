/*
 * Wraps an iterable of BSON documents and converts each one to a field tree only when next is
 * called. Every iterator call starts a fresh pass over the source; remove keeps Iterator's
 * default, which throws.
 */
package t3.utils.db.reader.stream;

import java.util.Iterator;

import org.bson.Document;

import t3.utils.DocumentConverter;
import t3.utils.document.Document2;

/**
 * Documents read from a collection, as field trees.
 */
public class DocumentStream implements Iterable<Document2> {

    private final Iterable<Document> documents;

    public DocumentStream(Iterable<Document> documents) {
        this.documents = documents;
    }

    @Override
    public Iterator<Document2> iterator() {
        Iterator<Document> read = documents.iterator();
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return read.hasNext();
            }

            @Override
            public Document2 next() {
                return DocumentConverter.fromBson(read.next());
            }
        };
    }
}
