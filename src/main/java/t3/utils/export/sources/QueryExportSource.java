/*
 * Exports the query currently set in a collection tab; the config must be non-null because its id
 * is read at once.
 */
package t3.utils.export.sources;

import app.utils.connman.ConnectionConfig;
import t3.utils.export.source.FindQuerySource;

/**
 * The current query of a collection tab.
 */
public class QueryExportSource extends FindQuerySource {

    public QueryExportSource(ConnectionConfig config, String database, String collection, String query,
            String projection, String sort, int skip, int limit, boolean allowDiskUse, String collation) {
        super(config.getId(), database, collection, query, projection, sort, skip, limit, allowDiskUse, collation);
    }
}
