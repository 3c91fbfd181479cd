/*
 * Stores a collection import TransferJob as a scheduled task. encode turns the job into a map for
 * saving, decode rebuilds it from that map, and executeNow starts it through the application
 * window.
 */
package t3.tasks;

import java.util.Map;
import java.util.UUID;

import app.eldanex.gui.AppWindow;
import t3.schedule.JobTask;
import t3.schedule.model.ItemType;
import t3.utils.export.TransferJob;

/**
 * A saved collection import task.
 */
public class Task extends JobTask<TransferJob> {

    public Task(String name, TransferJob job) {
        super(name, job);
    }

    public Task(Map data) {
        super(data);
    }

    @Override
    protected TransferJob decode(Object stored) {
        return TransferJob.fromMap((Map) stored);
    }

    @Override
    protected Object encode() {
        return job.toMap();
    }

    /** The folder of the task. */
    public UUID getImportId() {
        return getParentId();
    }

    @Override
    public ItemType getCategory() {
        return ItemType.COLLECTION_IMPORT;
    }

    @Override
    public void executeNow(boolean execRemotely) {
        // execRemotely is not used; the job is always handed to the window with the flag true.
        AppWindow.getInstance().runJob(job, true);
    }
}
