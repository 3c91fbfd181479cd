/*
 * Stands for one database of a connection and splits into one export source per non-system
 * collection. The source holds no collection name. supportsSingleSource reports false, and expand
 * replaces it with ExportQueryTarget entries built by collectionsOf. ServerSource reuses
 * collectionsOf for each database it lists.
 */
package t3.utils.export.sources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.utils.connman.Connection3;
import t3.utils.export.query.ExportQueryTarget;
import t3.utils.export.source.ExportSource;
import t3.utils.export.source.ScriptSourceType;
import t3.utils.export.source.TreeNodeSource;

/**
 * One database of a connection; as an export source it stands for each of its collections.
 */
public class DatabaseScriptSource extends TreeNodeSource {

    public DatabaseScriptSource(UUID connectionId, String database) {
        // No collection is set; the database is only read through expand.
        super(connectionId, database, null);
    }

    protected DatabaseScriptSource(Map map) {
        super(map);
    }

    @Override
    public ScriptSourceType getType() {
        return ScriptSourceType.DATABASE;
    }

    @Override
    public boolean supportsSingleSource() {
        return false;
    }

    @Override
    public List<ExportSource> expand(Connection3 connection) {
        return collectionsOf(connection, database);
    }

    /**
     * Returns the collections in the order getCollectionNames lists them, leaving out any that
     * Connection3.isSystemCollection flags. Each entry carries the connection's own id. An empty
     * database yields an empty list.
     */
    static List<ExportSource> collectionsOf(Connection3 connection, String database) {
        List<ExportSource> sources = new ArrayList<>();
        for (String name : connection.getCollectionNames(database, true)) {
            if (!Connection3.isSystemCollection(database, name)) {
                sources.add(new ExportQueryTarget(connection.getId(), database, name));
            }
        }
        return sources;
    }
}
