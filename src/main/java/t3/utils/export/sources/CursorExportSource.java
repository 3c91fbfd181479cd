/*
 * Exports a result view's page together with everything still left in its open cursor. The
 * constructor takes the documents already shown and keeps the cursor. The first read moves each
 * remaining cursor entry into the inherited document list. The cursor is then dropped, so every
 * later read returns that same list without touching the server.
 */
package t3.utils.export.sources;

import java.util.List;

import org.bson.Document;

import com.mongodb.client.MongoCursor;

import app.utils.connman.Connection3;
import app.utils.connman.ConnectionConfig;
import t3.utils.export.source.InMemorySource;
import t3.utils.export.source.ScriptSourceType;

/**
 * The page shown in a result view followed by the rest of its open cursor, which the export
 * exhausts.
 */
public class CursorExportSource extends InMemorySource {

    private MongoCursor cursor;

    public CursorExportSource(String script, List documents, MongoCursor cursor, ConnectionConfig config,
            String database, String collection) {
        // A null config is allowed and leaves the source without a connection id.
        super(ScriptSourceType.CURSOR, script, documents, config == null ? null : config.getId(), database, collection);
        this.cursor = cursor;
    }

    @Override
    public Iterable<Document> read(Connection3 connection) {
        // The cursor is drained on the first read. After it is set to null this loop is skipped
        // and the list already filled is returned.
        while (cursor != null && cursor.hasNext()) {
            Object next = cursor.next();
            documents.addAll(toDocuments(List.of(next)));
        }
        cursor = null;
        return documents;
    }
}
