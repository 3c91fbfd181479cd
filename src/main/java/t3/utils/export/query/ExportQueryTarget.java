package t3.utils.export.query;

import java.util.Map;
import java.util.UUID;

import app.utils.connman.Connection3;
import t3.eldanex.gui.reschema.ScanOptions;
import t3.utils.db.reader.stream.DocumentStream;
import t3.utils.export.sources.CollectionScriptSource;

/**
 * A whole collection as an export or query source.
 */
public class ExportQueryTarget extends CollectionScriptSource {

    public ExportQueryTarget(UUID connectionId, String database, String collection) {
        super(connectionId, database, collection);
    }

    public ExportQueryTarget(Map map) {
        super(map);
    }

    /** The database, as used for a "use" line. */
    public String getSourceName() {
        return database;
    }

    public String getSourceNames() {
        return collection;
    }

    /** The collection's documents, at most the sample size the options ask for. */
    public DocumentStream openStream(Connection3 connection, ScanOptions options) {
        return new DocumentStream(connection.getDatabase(database).getCollection(collection).find().limit(options.getLimit()));
    }
}
