package t3.schedule;

import java.util.Map;
import java.util.UUID;

import app.eldanex.gui.AppWindow;
import t3.schedule.model.ItemType;
import t3.utils.export.ImportJob;

/**
 * A saved JSON import task.
 */
public class TaskRecord extends JobTask<ImportJob> {

    /** A task of the job given in its stored form (ImportJob.getDescriptor). */
    public TaskRecord(String name, Map descriptor) {
        super(name, ImportJob.fromDescriptor(descriptor));
    }

    public TaskRecord(Map data) {
        super(data);
    }

    public ImportJob getRecord() {
        return job;
    }

    /** The folder of the task. */
    public UUID getConnectionId() {
        return getParentId();
    }

    @Override
    protected ImportJob decode(Object stored) {
        return ImportJob.fromDescriptor((Map) stored);
    }

    @Override
    protected Object encode() {
        return job.getDescriptor();
    }

    @Override
    public ItemType getCategory() {
        return ItemType.JSON_IMPORT;
    }

    @Override
    public void executeNow(boolean execRemotely) {
        AppWindow.getInstance().runJob(job, true);
    }
}
