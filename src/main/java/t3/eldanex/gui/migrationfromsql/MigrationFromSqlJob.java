/*
 * Holds the settings of a copy from a SQL connection into a MongoDB database and runs it: the rows
 * of each chosen table, and optionally of one query, become documents of a target collection.
 * validate reports what blocks a run. start opens the target connection and runs the copy on the
 * task runner with progress. run and copy read rows through a JDBC session and insert them in
 * batches after toBson converts each value. toMap and fromMap turn the settings into a plain map
 * and back, which copy() uses to make an independent job.
 */
package t3.eldanex.gui.migrationfromsql;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.bson.types.Decimal128;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import app.utils.connman.ProductLicense;
import com.mongodb.client.MongoCollection;
import jdbc.JdbcSession;
import t3.sqlnosql.b.ConnectionSettings;
import t3.sqlnosql.f.StatementBuilder;
import t3.utils.BackgroundTasks;
import t3.utils.tasks.ProgressTask;
import t3.utils.tasks.TaskOption;

/**
 * A migration from SQL: SQL tables, or the rows of a query, copied into collections of a MongoDB
 * database, one document per row.
 */
public class MigrationFromSqlJob {
    private UUID sqlConnectionId;
    private UUID targetConnectionId;
    private String targetDatabase;
    /**
     * When true, each target collection is dropped just before its rows are inserted.
     */
    private boolean dropTargets;
    /** Source table to target collection name, in order. */
    private final Map<String, String> tables = new LinkedHashMap<>();
    /**
     * Optional; a non-blank query is copied after all tables, into queryCollection.
     */
    private String query;
    private String queryCollection;

    public UUID getSqlConnectionId() { return sqlConnectionId; }
    public void setSqlConnectionId(UUID id) { sqlConnectionId = id; }
    public UUID getTargetConnectionId() { return targetConnectionId; }
    public void setTargetConnectionId(UUID id) { targetConnectionId = id; }
    public String getTargetDatabase() { return targetDatabase; }
    public void setTargetDatabase(String database) { targetDatabase = database; }
    public boolean isDropTargets() { return dropTargets; }
    public void setDropTargets(boolean drop) { dropTargets = drop; }
    /** The tables to copy, each with its target collection. */
    public Map<String, String> getTables() { return tables; }
    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }
    public String getQueryCollection() { return queryCollection; }
    public void setQueryCollection(String collection) { queryCollection = collection; }

    /** What keeps the job from running; empty when it can run. */
    public List<String> validate() {
        List<String> problems = new ArrayList<>();
        // The SQL connection must still exist in the store, not just be set; the target connection
        // is only checked for null.
        if (sqlConnectionId == null || ProductLicense.getInstance().findConnection(sqlConnectionId) == null) problems.add("Select the SQL connection to read from.");
        if (targetConnectionId == null) problems.add("Select the MongoDB connection to write to.");
        if (targetDatabase == null || targetDatabase.isBlank()) problems.add("Enter the target database.");
        boolean hasQuery = query != null && !query.isBlank();
        // Either source suffices, so this fails only when there are no tables and the query is
        // blank.
        if (tables.isEmpty() && !hasQuery) problems.add("Select tables or enter a query.");
        if (hasQuery && (queryCollection == null || queryCollection.isBlank())) problems.add("Enter the collection for the query's rows.");
        return problems;
    }

    /** Starts copying in the background, shown as an operation. */
    public void start() {
        AppWindow window = AppWindow.getInstance();
        // A target that is not open in the tree is opened for the migration.
        Connection3 target = window.getController().getConnection(targetConnectionId, true);
        // The progress task is started before the background work so it shows at once; the
        // callbacks below complete it or fail it.
        ProgressTask task = window.getTaskRunner().newTask().title("Migration from SQL").withOptions(TaskOption.PROGRESS_IN_TITLE).start();
        // onComplete marks the task complete on success, or fails it with the thrown error.
        BackgroundTasks.onComplete(window.getTaskRunner().run(() -> {
            run(target, task);
            return null;
        }, "Migration from SQL"), ignored -> task.complete(), error -> task.fail("Migration from SQL failed", error));
    }

    private void run(Connection3 target, ProgressTask task) throws Exception {
        ConnectionSettings settings = (ConnectionSettings) ProductLicense.getInstance().findConnection(sqlConnectionId);
        boolean hasQuery = query != null && !query.isBlank();
        // One step per table plus one for the query: three tables and a query give a total of 4,
        // and progress moves from 1/4 through 4/4.
        int total = tables.size() + (hasQuery ? 1 : 0);
        int done = 0;
        // The session is closed when all copies end or one throws; a failing table stops the
        // tables and the query after it.
        try (JdbcSession session = settings.openSession()) {
            // When the settings name a database, the session switches to it before any table is
            // read.
            if (settings.getDatabaseName() != null) session.switchDatabase(settings.getDatabaseName());
            StatementBuilder quoting = settings.getFormat().createStatementBuilder();
            for (Map.Entry<String, String> table : tables.entrySet()) {
                // The table name is quoted in the source's dialect before it goes into the
                // statement; the map value names the target collection.
                copy(session.query("SELECT * FROM " + quoting.quoteIdentifier(table.getKey())), target, table.getValue());
                task.setProgress(++done, total);
            }
            if (hasQuery) {
                // The query text runs exactly as entered.
                copy(session.query(query), target, queryCollection);
                task.setProgress(++done, total);
            }
        }
    }

    /**
     * Inserts in batches of 1000: 2500 rows go in as 1000, 1000 and a final 500. No rows means no
     * insert at all, even after a drop.
     */
    private void copy(List<Map<String, Object>> rows, Connection3 target, String collectionName) {
        MongoCollection<Document> collection = target.getDatabase(targetDatabase).getCollection(collectionName);
        if (dropTargets) collection.drop();
        List<Document> batch = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Document document = new Document();
            // Column names become field names in the row's order, with each value passed through
            // toBson.
            row.forEach((column, value) -> document.append(column, toBson(value)));
            batch.add(document);
            if (batch.size() == 1000) {
                collection.insertMany(batch);
                batch.clear();
            }
        }
        // Sends the remainder of fewer than 1000 documents.
        if (!batch.isEmpty()) collection.insertMany(batch);
    }

    /**
     * Types the driver stores directly pass through. An Instant becomes a Date, a BigDecimal a
     * Decimal128 and any other Number a double, so a Short 5 is stored as 5.0. A Date is kept, and
     * anything else is stored as its toString text.
     */
    private static Object toBson(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Integer
                || value instanceof Long || value instanceof Double || value instanceof byte[]) return value;
        if (value instanceof Instant) return Date.from((Instant) value);
        if (value instanceof BigDecimal) return new Decimal128((BigDecimal) value);
        if (value instanceof Number) return ((Number) value).doubleValue();
        return value instanceof Date ? value : value.toString();
    }

    /**
     * A round trip through toMap gives a job that shares no tables map with this one.
     */
    public MigrationFromSqlJob copy() {
        return fromMap(toMap());
    }

    public Map toMap() {
        Map map = new HashMap();
        // UUIDs are kept as strings; fromMap parses them back.
        map.put("sqlConnectionId", sqlConnectionId == null ? null : sqlConnectionId.toString());
        map.put("targetConnectionId", targetConnectionId == null ? null : targetConnectionId.toString());
        map.put("targetDatabase", targetDatabase);
        map.put("dropTargets", dropTargets);
        // A fresh LinkedHashMap keeps the table order and detaches the map from this job.
        map.put("tables", new LinkedHashMap<>(tables));
        map.put("query", query);
        map.put("queryCollection", queryCollection);
        return map;
    }

    public static MigrationFromSqlJob fromMap(Map map) {
        MigrationFromSqlJob job = new MigrationFromSqlJob();
        job.sqlConnectionId = map.get("sqlConnectionId") == null ? null : UUID.fromString((String) map.get("sqlConnectionId"));
        job.targetConnectionId = map.get("targetConnectionId") == null ? null : UUID.fromString((String) map.get("targetConnectionId"));
        job.targetDatabase = (String) map.get("targetDatabase");
        job.dropTargets = (Boolean) map.get("dropTargets");
        // putAll copies the entries into the new job's own map instead of sharing the stored one.
        job.tables.putAll((Map<String, String>) map.get("tables"));
        job.query = (String) map.get("query");
        job.queryCollection = (String) map.get("queryCollection");
        return job;
    }
}
