/*
 * Runs the selected units of a migration job on a background task and reports each unit's outcome
 * as it finishes. execute makes a result per selected unit in list order, starts a progress task
 * and hands run to the task runner. run opens a JDBC session when the job has a target connection,
 * migrates units one at a time, calls the mapper after each, then ends the task with a summary or
 * the gathered errors. migrate binds a mapping, creates its tables and streams matching documents
 * through it; a failure ends only that unit.
 */
package t3.utils.sqlexport;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection3;
import jdbc.JdbcSession;
import t3.common.license.notice.LicenseNotices;
import t3.sqlnosql.b.ConnectionSettings;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.sqlexport.model.MongoCollection;
import t3.utils.sqlexport.mongomappings.MappingFlag;
import t3.utils.sqlexport.mongomappings.MongoMapping;
import t3.utils.sqlexport.mongomappings.SqlRecordSession;
import t3.utils.sqlexport.mongomappings.TableMapping;
import t3.utils.sqlexport.writers.SqlWriter;
import t3.utils.tasks.ProgressTask;
import t3.utils.tasks.TaskOption;
import t3.utils.tasks.TaskRunner;

/**
 * Runs migration units in the background, shown as an operation: each unit's documents are mapped
 * to rows and written to the target SQL connection or to the unit's script file.
 */
public class MappingBuilder {
    private final TaskRunner runner;
    private final SchemaCache schemaCache;
    private final Supplier<Shell> shell;

    public MappingBuilder(TaskRunner runner, SchemaCache schemaCache, Supplier<Shell> shell) {
        this.runner = runner;
        this.schemaCache = schemaCache;
        this.shell = shell;
    }

    /**
     * Starts the run of the given units that are switched on; the results fill in as the units
     * finish, and with wait the run is over on return.
     */
    public Map<ExportUnit, ExportResult> execute(List<ExportUnit> units, MigrationJob job, ExportMapper mapper, boolean wait) throws Exception {
        // The source connection is looked up on the calling thread, before the background work
        // starts.
        Connection3 source = AppWindow.getInstance().getController().getConnection(job.getSourceId(), false);
        Map<ExportUnit, ExportResult> results = new LinkedHashMap<>();
        // The insertion-ordered map is returned as is, so callers see each ExportResult fill in
        // while the run goes on.
        units.stream().filter(ExportUnit::isSelected).forEach(u -> results.put(u, new ExportResult()));
        ProgressTask task = runner.newTask().title("Migration to SQL").withOptions(TaskOption.PROGRESS_IN_TITLE).start();
        task.setProgress(0, results.size());
        CompletableFuture<Void> run = runner.run(() -> {
            run(source, job, results, mapper, task);
            return null;
        }, "Migration to SQL");
        // With wait the caller blocks on the future until the run ends; otherwise the results are
        // still being filled in on return.
        if (wait) run.get();
        return results;
    }

    private void run(Connection3 source, MigrationJob job, Map<ExportUnit, ExportResult> results, ExportMapper mapper, ProgressTask task) {
        ConnectionSettings target = job.getTargetSettings();
        // The session is null when the job has no target, which try-with-resources allows; units
        // then write script files.
        try (JdbcSession session = target == null ? null : target.openSession()) {
            if (session != null && job.getTargetDatabase() != null) session.switchDatabase(job.getTargetDatabase());
            int done = 0;
            for (Map.Entry<ExportUnit, ExportResult> entry : results.entrySet()) {
                // migrate catches a unit's exceptions and records them in its result, so one
                // failing unit doesn't stop the rest.
                migrate(source, job, entry.getKey(), entry.getValue(), session, target);
                mapper.onUnitDone(entry.getKey(), entry.getValue());
                // Progress counts finished units, for example 2 of 5 after the second.
                task.setProgress(++done, results.size());
            }
            String failed = results.entrySet().stream().filter(e -> e.getValue().getError() != null)
                    .map(e -> e.getKey() + ": " + e.getValue().getError()).collect(Collectors.joining("\n"));
            if (failed.isEmpty()) {
                task.finish(null, "Migrated " + done + " units");
            } else {
                // The dialog goes through WidgetUtils.asyncExec, as this code runs on the
                // background thread.
                WidgetUtils.asyncExec(() -> MessageDialogs.showError(shell.get(), "Migration to SQL", failed));
                task.fail("Migration to SQL failed", new IllegalStateException(failed));
            }
        } catch (Exception e) {
            task.fail("Migration to SQL failed", e);
        }
    }

    private void migrate(Connection3 source, MigrationJob job, ExportUnit unit, ExportResult result, JdbcSession session, ConnectionSettings target) {
        PrintWriter script = null;
        try {
            // The unit's own mapping is used through copy(); without one, a default is built from
            // the cached schema.
            MongoMapping mapping = unit.getMapping() != null ? unit.getMapping().copy() : defaultMapping(source, job, unit);
            List messages = new ArrayList();
            mapping.bind(messages);
            // Any binding message fails the unit before a file is opened or a table created.
            if (!messages.isEmpty()) throw new IllegalStateException(String.join(", ", messages));
            if (session == null) {
                Path file = Paths.get(job.getDirectory()).resolve(unit.getFileName());
                // The file is resolved against the job folder; Files.newBufferedWriter creates it
                // or truncates an existing one.
                script = new PrintWriter(Files.newBufferedWriter(file));
                result.start(file.toString());
            } else {
                result.start(target.getName() + " / " + job.getTargetDatabase());
            }
            // The prefix comes from the mapping's first writer, or is null when it has none.
            SqlWriter writer = new SqlWriter(job.getFormat()).setPrefix(mapping.getWriters().isEmpty() ? null : mapping.getWriters().get(0).getPrefix());
            writer.open(session, script);
            for (TableMapping table : mapping.getAllTables()) {
                // Every table of the mapping is created before any row; the job's preference
                // decides about existing tables.
                writer.createTable(table.getSqlTable(), job.getPreference());
            }
            SqlRecordSession rs = new SqlRecordSession(writer);
            Document filter = unit.getFilter() == null || unit.getFilter().isBlank() ? new Document() : Document.parse(unit.getFilter());
            for (Document document : source.getDatabase(unit.getDatabase()).getCollection(unit.getCollection()).find(filter)
                    .limit(LicenseNotices.isRowLimited() ? 1000 : 0)) {
                mapping.mapDocument(rs, document);
            }
            writer.close();
            // Counts are recorded only after the writer closes, so an error while closing fails
            // the unit instead.
            result.finish(rs.getRowCounts(), null);
        } catch (Exception e) {
            Logger.warn(e, "Migration of " + unit + " failed");
            // Exceptions without a message fall back to toString, which at least names the
            // exception class.
            result.finish(Map.of(), e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            // Closing in finally frees the file handle when the unit fails too.
            if (script != null) script.close();
        }
    }

    private MongoMapping defaultMapping(Connection3 source, MigrationJob job, ExportUnit unit) {
        MongoCollection collection = (MongoCollection) schemaCache.get(source, unit.getDatabase(), unit.getCollection()).getSource();
        // The default mapping names the root table after the unit, writes with prefix "DB" and
        // links objects on the parent; its schema comes from SchemaCache, sampled once per
        // connection, database and collection.
        return new MongoMapping(unit.getName(), collection, job.getTargetDatabase(), unit.getMappingOptions().getSelection())
                .addWriter(new SqlWriter(job.getFormat()).setPrefix("DB")).addFlag(MappingFlag.LINK_OBJECTS_ON_PARENT);
    }
}
