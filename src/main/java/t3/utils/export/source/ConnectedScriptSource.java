package t3.utils.export.source;

import java.util.Map;
import java.util.UUID;

/**
 * A source that reads through a saved connection, which must be resolved before it runs.
 */
public abstract class ConnectedScriptSource extends ScriptSource {

    protected ConnectedScriptSource(UUID connectionId, String database, String collection) {
        super(connectionId, database, collection);
    }

    protected ConnectedScriptSource(Map map) {
        super(map);
    }
}
