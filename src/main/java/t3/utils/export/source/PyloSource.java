package t3.utils.export.source;

import java.util.List;
import java.util.UUID;

/**
 * The result of a run that an export unit takes over; it remembers whether its run was exported.
 */
public class PyloSource extends InMemorySource {

    private boolean executed;

    public PyloSource(String name, List documents, UUID connectionId, String database, String collection) {
        super(name, documents, connectionId, database, collection);
    }

    public boolean isExecuted() {
        return executed;
    }

    public void setExecuted(boolean executed) {
        this.executed = executed;
    }

    @Override
    public String getDescription() {
        return super.getDescription() + (executed ? " (exported)" : "");
    }
}
