/*
 * Saves a BSON archive import as a task: the job goes through its descriptor, TaskRecord rebuilds
 * the job from it, and the category keeps these tasks apart from other import tasks on the same
 * base.
 */
package t3.schedule;

import java.util.Map;

import t3.schedule.model.ItemType;
import t3.utils.export.ImportJob;

/**
 * A saved BSON archive import task.
 */
public class BsonArchiveImportTask extends TaskRecord {

    public BsonArchiveImportTask(String name, ImportJob job) {
        // The task keeps the job that ImportJob.fromDescriptor builds from this descriptor.
        super(name, job.getDescriptor());
    }

    public BsonArchiveImportTask(Map data) {
        super(data);
    }

    public JobRef<ImportJob> getTarget() {
        return new JobRef<>(job);
    }

    @Override
    public ItemType getCategory() {
        return ItemType.BSON_ARCHIVE_IMPORT;
    }
}
