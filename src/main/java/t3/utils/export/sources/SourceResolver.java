package t3.utils.export.sources;

import t3.utils.export.source.ScriptSourceFactory;
import t3.utils.export.source.SourceFactory;
import t3.utils.opentree.DataSourceNode;

/**
 * The export source for a connection tree item, or null when the item cannot be exported.
 */
public final class SourceResolver {

    private SourceResolver() {
    }

    public static ScriptSourceFactory resolve(Object item) {
        return item instanceof DataSourceNode ? SourceFactory.createSource((DataSourceNode) item) : null;
    }
}
