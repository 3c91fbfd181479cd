package t3.utils.export.sources;

import app.utils.connman.ConnectionConfig;
import t3.utils.export.query.ExportQueryTarget;

/**
 * The whole collection or view of a collection tab.
 */
public class CollectionExportSource extends ExportQueryTarget {

    public CollectionExportSource(ConnectionConfig config, String database, String collection) {
        super(config.getId(), database, collection);
    }
}
