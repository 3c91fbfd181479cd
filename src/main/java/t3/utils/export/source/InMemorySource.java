/*
 * Holds documents that were converted to BSON when the source was built. The map constructor
 * restores only the kind and name and leaves the documents null, so a restored source reports
 * stale and read returns null. Subclasses that can rebuild their documents, such as StaticSource,
 * fill the protected list themselves.
 */
package t3.utils.export.source;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;

import app.utils.connman.Connection3;

/**
 * Documents already fetched, such as a query result. They are not saved with a task, so a
 * restored source of this kind is stale.
 */
public class InMemorySource extends ExportSource {

    private final String name;
    private final ScriptSourceType kind;
    /**
     * Protected so that subclasses restoring from a map can fill it.
     */
    protected List<Document> documents;

    public InMemorySource(String name, List documents, UUID connectionId, String database, String collection) {
        this(ScriptSourceType.IN_MEMORY, name, documents, connectionId, database, collection);
    }

    protected InMemorySource(ScriptSourceType kind, String name, List documents, UUID connectionId, String database,
            String collection) {
        super(connectionId, database, collection);
        this.kind = kind;
        this.name = name;
        // A null list stays null, which makes the source stale.
        this.documents = documents == null ? null : toDocuments(documents);
    }

    InMemorySource(Map map) {
        super(map);
        // The kind is read back from the saved type name, so subclasses keep their own type after
        // a restore.
        kind = ScriptSourceType.valueOf((String) map.get("type"));
        name = (String) map.get("name");
    }

    @Override
    public ScriptSourceType getType() {
        return kind;
    }

    @Override
    public boolean isStale() {
        return documents == null;
    }

    @Override
    public String getDisplayName() {
        // Without a name, the display falls back to connection > database > collection.
        return name == null ? super.getDisplayName() : name;
    }

    @Override
    public Iterable<Document> read(Connection3 connection) {
        return documents;
    }

    @Override
    public Map toMap() {
        Map map = super.toMap();
        map.put("name", name);
        return map;
    }
}
