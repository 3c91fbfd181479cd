/*
 * Keeps a list of import items under a random UUID; getEntries and getUnits return that same list,
 * typed as JSON entries or as SQL units. getDescriptor and fromDescriptor turn the job into a map
 * and back, and copy goes through them. execute runs each item against its open target connection
 * and sums the counts the items return.
 */
package t3.utils.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.utils.connman.Connection3;
import app.utils.connman.ProductLicense;
import app.utils.connman.ProductLicense.SqlConnectable;
import jdbc.JdbcSession;
import app.utils.connman.ConnectionManager;
import t3.utils.export.entries.ImportEntry;
import t3.utils.export.units.ImportUnit;

/**
 * An import task's job: JSON entries or SQL table units, under an id that saved tasks refer to.
 */
public class ImportJob {

    /**
     * getId and getJobId read this one field, and setId and setJobId write it.
     */
    private UUID id = UUID.randomUUID();
    private List items;

    public ImportJob(List items) {
        this.items = new ArrayList(items);
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public UUID getJobId() {
        return id;
    }

    public void setJobId(UUID id) {
        this.id = id;
    }

    /** Gives the job a new id, as a task saved under a new name needs. */
    public void reset() {
        id = UUID.randomUUID();
    }

    /**
     * commit only assigns a new id, exactly as reset does.
     */
    public void commit() {
        reset();
    }

    public List<ImportEntry> getEntries() {
        return items;
    }

    public void setEntries(List entries) {
        items = new ArrayList(entries);
    }

    public List<ImportUnit> getUnits() {
        return items;
    }

    public void setUnits(List units) {
        items = new ArrayList(units);
    }

    /** The job as a task stores it. */
    public Map getDescriptor() {
        List<Map> maps = new ArrayList<>();
        for (Object item : items) {
            maps.add(item instanceof ImportUnit ? ((ImportUnit) item).toMap() : ((ImportEntry) item).toMap());
        }
        Map map = new HashMap();
        map.put("id", id.toString());
        // The kind is read from the first item only: a list starting with an ImportUnit is "sql",
        // and anything else, including an empty list, is "json". fromDescriptor parses every item
        // by that kind.
        map.put("kind", !items.isEmpty() && items.get(0) instanceof ImportUnit ? "sql" : "json");
        map.put("items", maps);
        return map;
    }

    public static ImportJob fromDescriptor(Map map) {
        List items = new ArrayList();
        for (Object item : (List) map.get("items")) {
            items.add("sql".equals(map.get("kind")) ? ImportUnit.fromMap((Map) item) : ImportEntry.fromMap((Map) item));
        }
        ImportJob job = new ImportJob(items);
        // The stored id replaces the random one the constructor gave, so a reloaded job, and
        // therefore a copy, keeps its id.
        job.id = UUID.fromString((String) map.get("id"));
        return job;
    }

    /** Runs the JSON, CSV or BSON entries, or the SQL units, into their open target connections. */
    public long execute() throws Exception {
        long count = 0;
        for (Object item : items) {
            boolean sql = item instanceof ImportUnit;
            // SQL units name their target connection themselves, while JSON entries take it from
            // their spec.
            UUID targetId = sql ? ((ImportUnit) item).getTargetConnectionId() : ((ImportEntry) item).getSpec().getConnectionId();
            Connection3 target = ConnectionManager.getInstance().getOpenConnection(targetId);
            // Items earlier in the list have already run when this throws, and their counts are
            // not returned.
            if (target == null) {
                throw new IllegalStateException("The target connection of " + (sql ? ((ImportUnit) item).getTargetCollection()
                        : ((ImportEntry) item).getSpec().getCollection()) + " is not open");
            }
            if (sql) {
                ImportUnit unit = (ImportUnit) item;
                // A source session is opened for each unit through the license's connection
                // lookup, and try-with-resources closes it after the unit finishes, even if the
                // unit throws.
                try (JdbcSession session = ((SqlConnectable) ProductLicense.getInstance().findConnection(unit.getSourceConnectionId())).openSession()) {
                    count += unit.execute(session, target);
                }
            } else {
                count += ((ImportEntry) item).execute(target);
            }
        }
        // Example: two entries returning 100 and 20 give 120.
        return count;
    }

    public ImportJob copy() {
        return fromDescriptor(getDescriptor());
    }
}
