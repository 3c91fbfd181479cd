/*
 * A single collection of a connection, read whole by TreeNodeSource and tagged with the COLLECTION
 * source type.
 */
package t3.utils.export.sources;

import java.util.Map;
import java.util.UUID;

import t3.utils.export.source.ScriptSourceType;
import t3.utils.export.source.TreeNodeSource;

/**
 * One collection of a connection, as a script or export source.
 */
public class CollectionScriptSource extends TreeNodeSource {

    public CollectionScriptSource(UUID connectionId, String database, String collection) {
        super(connectionId, database, collection);
    }

    /**
     * Restores a source from its saved map; the map is read by the superclass.
     */
    protected CollectionScriptSource(Map map) {
        super(map);
    }

    @Override
    public ScriptSourceType getType() {
        return ScriptSourceType.COLLECTION;
    }
}
