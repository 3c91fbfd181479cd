package t3.utils.export.sources;

import java.util.Map;
import java.util.UUID;

import t3.utils.export.source.ScriptSourceType;
import t3.utils.export.source.TreeNodeSource;

/**
 * A view picked for export; its documents are the view's result.
 */
public class CollectionSource extends TreeNodeSource {

    public CollectionSource(UUID connectionId, String database, String view) {
        super(connectionId, database, view);
    }

    public CollectionSource(Map map) {
        super(map);
    }

    @Override
    public ScriptSourceType getType() {
        return ScriptSourceType.VIEW;
    }
}
