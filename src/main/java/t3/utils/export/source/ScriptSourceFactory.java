package t3.utils.export.source;

import java.util.Map;

import t3.utils.export.query.ExportQueryTarget;
import t3.utils.export.sources.AggregateQuery;
import t3.utils.export.sources.CollectionSource;
import t3.utils.export.sources.DatabaseSource;
import t3.utils.export.sources.FindQuery;
import t3.utils.export.sources.ServerSource;

/**
 * A source picked for a script or an export, and the factory that builds one back from its map.
 */
public interface ScriptSourceFactory {

    /** Whether every format can export this source on its own. */
    boolean supportsSingleSource();

    static ScriptSource create(ScriptSourceType type, Map map) {
        switch (type) {
        case SERVER:
            return new ServerSource(map);
        case DATABASE:
            return new DatabaseSource(map);
        case VIEW:
            return new CollectionSource(map);
        case FIND_QUERY:
            return new FindQuery(map);
        case AGGREGATE_QUERY:
            return new AggregateQuery(map);
        case STATIC:
            return new StaticSource(map);
        case COLLECTION:
            return new ExportQueryTarget(map);
        default:
            return new InMemorySource(map);
        }
    }
}
