/*
 * Stands for a whole server and expands into one source for each non-system collection of each
 * listed database. It holds neither a database nor a collection. supportsSingleSource reports
 * false, and expand delegates each database to DatabaseScriptSource.collectionsOf.
 */
package t3.utils.export.sources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.utils.connman.Connection3;
import t3.utils.export.source.ExportSource;
import t3.utils.export.source.ScriptSourceType;
import t3.utils.export.source.TreeNodeSource;

/**
 * A whole server picked for export: every collection of every database.
 */
public class ServerSource extends TreeNodeSource {

    public ServerSource(UUID connectionId) {
        // Both names stay null; only expand gives this source content.
        super(connectionId, null, null);
    }

    public ServerSource(Map map) {
        super(map);
    }

    @Override
    public ScriptSourceType getType() {
        return ScriptSourceType.SERVER;
    }

    @Override
    public boolean supportsSingleSource() {
        return false;
    }

    @Override
    public List<ExportSource> expand(Connection3 connection) {
        List<ExportSource> sources = new ArrayList<>();
        for (String database : connection.getDatabaseNames(true)) {
            // Sources are appended database by database, so all collections of the first listed
            // database come before those of the next.
            sources.addAll(DatabaseScriptSource.collectionsOf(connection, database));
        }
        return sources;
    }
}
