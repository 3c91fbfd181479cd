/*
 * Saves a migration to SQL as a task. The job is stored through toMap and rebuilt with
 * MigrationJob.fromMap. A run hands the job's units snapshot and a copy of the job to the
 * application's SQL migration manager.
 */
package t3.schedule;

import java.util.Map;

import app.eldanex.gui.AppWindow;
import t3.schedule.model.ItemType;
import t3.utils.sqlexport.MigrationJob;

/**
 * A saved migration to SQL task.
 */
public class MigrationToSqlTask extends JobTask<MigrationJob> {

    public MigrationToSqlTask(String name, MigrationJob job) {
        super(name, job);
    }

    public MigrationToSqlTask(Map data) {
        super(data);
    }

    /**
     * Creates the same kind of task as the public constructor.
     */
    public static MigrationToSqlTask create(String name, MigrationJob job) {
        return new MigrationToSqlTask(name, job);
    }

    public JobRef<MigrationJob> getSqlTarget() {
        return new JobRef<>(job);
    }

    @Override
    protected MigrationJob decode(Object stored) {
        return MigrationJob.fromMap((Map) stored);
    }

    @Override
    protected Object encode() {
        return job.toMap();
    }

    @Override
    public ItemType getCategory() {
        return ItemType.MIGRATION_TO_SQL;
    }

    @Override
    public void executeNow(boolean execRemotely) {
        try {
            // The units come from the task's job, but the copy is what the manager runs.
            AppWindow.getInstance().getController().getSqlMigrationManager().startMigration(job.getUnitsSnapshot(), job.copy(), true);
        } catch (Exception e) {
            // Any failure, checked or not, reaches the caller as one unchecked type that keeps the
            // original message and cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
