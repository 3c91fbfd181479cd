package t3.utils.sample;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import org.bson.Document;

import app.utils.connman.Connection3;
import t3.utils.DocumentConverter;
import t3.utils.document.DocumentNode;
import t3.utils.document.DocumentSample;

/**
 * Gives sample documents of a collection, e.g. for the visual query builder.
 */
public abstract class DocumentLoader {

    /** Loads a sample and hands it over (and whether it changed) once read. */
    public abstract void loadSample(Connection3 connection, String database, String collection, int size,
            BiConsumer<DocumentSample, Boolean> callback);

    /** At most max of the given documents, taken at random when shuffled. */
    public static DocumentSample load(List documents, boolean shuffle, int max) {
        List<Document> sample = new ArrayList<>();
        for (Object document : documents) {
            sample.add(document instanceof DocumentNode ? DocumentConverter.convert((DocumentNode) document) : (Document) document);
        }
        if (shuffle) {
            Collections.shuffle(sample);
        }
        return new DocumentSample(sample.subList(0, Math.min(max, sample.size())));
    }
}
