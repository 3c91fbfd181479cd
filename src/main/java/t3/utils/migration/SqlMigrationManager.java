package t3.utils.migration;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.utils.sqlexport.ExportResult;
import t3.utils.sqlexport.ExportUnit;
import t3.utils.sqlexport.MappingBuilder;
import t3.utils.sqlexport.MigrationJob;
import t3.utils.sqlexport.SchemaCache;
import t3.utils.tasks.TaskRunner;

/**
 * Runs migrations to SQL as operations of the task runner.
 */
public class SqlMigrationManager {
    private final TaskRunner runner;
    private final SchemaCache schemas = new SchemaCache();

    public SqlMigrationManager(TaskRunner runner) {
        this.runner = runner;
    }

    /** Runs the units of the job; in the background, or returning when they are done. */
    public Map<ExportUnit, ExportResult> startMigration(List<ExportUnit> units, MigrationJob job, boolean background) throws Exception {
        return new MappingBuilder(runner, schemas, () -> Display.getDefault().getActiveShell())
                .execute(units, job, (unit, result) -> Logger.info("Migration of " + unit + ": " + result.getSummary()), !background);
    }
}
