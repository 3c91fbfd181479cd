package t3.utils.export.source;

import java.util.Map;
import java.util.UUID;

/**
 * The current find query of a collection tab, run again when the export starts.
 */
public class FindQuerySource extends MongoQuerySource {

    public FindQuerySource(UUID connectionId, String database, String collection, String query, String projection,
            String sort, int skip, int limit, boolean allowDiskUse, String collation) {
        super(connectionId, database, collection, query, projection, sort, skip, limit, allowDiskUse, collation);
    }

    protected FindQuerySource(Map map) {
        super(map);
    }
}
