/*
 * Saves a migration from SQL as a task. The job is stored as its toMap form and rebuilt with
 * MigrationFromSqlJob.fromMap on load. A run starts a copy of the job rather than the task's own
 * job.
 */
package t3.schedule;

import java.util.Map;
import java.util.UUID;

import t3.eldanex.gui.migrationfromsql.MigrationFromSqlJob;
import t3.schedule.model.ItemType;

/**
 * A saved migration from SQL task.
 */
public class MigrationFromSqlTask extends JobTask<MigrationFromSqlJob> {

    public MigrationFromSqlTask(String name, MigrationFromSqlJob job) {
        super(name, job);
    }

    public MigrationFromSqlTask(Map data) {
        super(data);
    }

    /** The SQL connection the task reads from. */
    public JobRef<UUID> getSqlSource() {
        // This JobRef wraps the job's SQL connection id, not the job, so all of its getters return
        // that UUID.
        return new JobRef<>(job.getSqlConnectionId());
    }

    @Override
    protected MigrationFromSqlJob decode(Object stored) {
        // The stored value must be the map that encode wrote.
        return MigrationFromSqlJob.fromMap((Map) stored);
    }

    @Override
    protected Object encode() {
        return job.toMap();
    }

    @Override
    public ItemType getCategory() {
        return ItemType.MIGRATION_FROM_SQL;
    }

    @Override
    public void executeNow(boolean execRemotely) {
        // The saved job itself is never started here.
        job.copy().start();
    }
}
