/*
 * Runs a $sample aggregation of the requested size as a background task and gathers the whole
 * result into a list wrapped as a DocumentSample. When the task completes, the callback gets the
 * sample and true. When it fails, the callback gets null and false.
 */
package t3.utils.loader.sample;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.bson.Document;

import app.utils.connman.Connection3;
import t3.utils.BackgroundTasks;
import t3.utils.document.DocumentSample;
import t3.utils.sample.DocumentLoader;

/**
 * Reads a random sample of a collection in the background ($sample); the callback gets null when
 * the read fails.
 */
public class SampleDocumentLoader extends DocumentLoader {

    @Override
    public void loadSample(Connection3 connection, String database, String collection, int size,
            BiConsumer<DocumentSample, Boolean> callback) {
        BackgroundTasks.onComplete(BackgroundTasks.create(() -> {
            List<Document> documents = new ArrayList<>();
            connection.getDatabase(database).getCollection(collection)
                    .aggregate(List.of(new Document("$sample", new Document("size", size)))).into(documents);
            return new DocumentSample(documents);
        }, "Sample documents"), sample -> callback.accept(sample, true), error -> callback.accept(null, false));
    }
}
