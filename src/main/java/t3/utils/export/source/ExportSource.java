package t3.utils.export.source;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;

import app.utils.connman.Connection3;
import t3.utils.DocumentConverter;
import t3.utils.document.DocumentNode;

/**
 * Where the documents of an export unit come from. A source reads its documents through an open
 * connection; server and database sources expand into one source per collection.
 */
public abstract class ExportSource extends ConnectedScriptSource {

    protected ExportSource(UUID connectionId, String database, String collection) {
        super(connectionId, database, collection);
    }

    protected ExportSource(Map map) {
        super(map);
    }

    public static ExportSource fromMap(Map map) {
        return (ExportSource) ScriptSourceFactory.create(ScriptSourceType.valueOf((String) map.get("type")), map);
    }

    public ScriptSourceType getKind() {
        return getType();
    }

    /** A stale source lost what it reads (documents that were not saved) and cannot run. */
    public boolean isStale() {
        return false;
    }

    public boolean hasIdField() {
        return true;
    }

    public String getDescription() {
        return getKind().getDescription() + ": " + getDisplayName();
    }

    /** The single-collection sources this source stands for. */
    public List<ExportSource> expand(Connection3 connection) {
        return List.of(this);
    }

    /** The documents of a single-collection source. */
    public abstract Iterable<Document> read(Connection3 connection);

    /** The documents after the given value of the field, in its order; all of them without a value. */
    public Iterable<Document> readAfter(Connection3 connection, String field, Object value) {
        return read(connection);
    }

    protected static Document after(String field, Object value) {
        return value == null ? new Document() : new Document(field, new Document("$gt", value));
    }

    protected static List<Document> toDocuments(List items) {
        List<Document> documents = new ArrayList<>();
        for (Object item : items) {
            documents.add(item instanceof DocumentNode ? DocumentConverter.convert((DocumentNode) item) : (Document) item);
        }
        return documents;
    }
}
