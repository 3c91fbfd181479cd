/*
 * A database picked for export; it behaves exactly like DatabaseScriptSource but exposes its map
 * constructor publicly.
 */
package t3.utils.export.sources;

import java.util.Map;
import java.util.UUID;

/**
 * A database picked for export.
 */
public class DatabaseSource extends DatabaseScriptSource {

    public DatabaseSource(UUID connectionId, String database) {
        super(connectionId, database);
    }

    public DatabaseSource(Map map) {
        super(map);
    }
}
