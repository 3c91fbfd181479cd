/*
 * Saves a SQL import as a task. The job is stored as its descriptor and rebuilt with
 * ImportJob.fromDescriptor. A run, like copy(), works on job.copy() rather than the job the task
 * holds.
 */
package t3.schedule;

import java.util.Map;
import java.util.UUID;

import app.eldanex.gui.AppWindow;
import t3.schedule.model.ItemType;
import t3.utils.export.ImportJob;

/**
 * A saved SQL import task.
 */
public class TaskDescriptor extends JobTask<ImportJob> {

    public TaskDescriptor(String name, ImportJob job) {
        super(name, job);
    }

    public TaskDescriptor(Map data) {
        super(data);
    }

    /** A copy of the task's job. */
    public ImportJob copy() {
        // Each call makes a new copy.
        return job.copy();
    }

    /** The folder of the task. */
    public UUID getRelatedId() {
        return getParentId();
    }

    @Override
    protected ImportJob decode(Object stored) {
        // The stored value must be the descriptor that encode wrote.
        return ImportJob.fromDescriptor((Map) stored);
    }

    @Override
    protected Object encode() {
        return job.getDescriptor();
    }

    @Override
    public ItemType getCategory() {
        return ItemType.SQL_IMPORT;
    }

    @Override
    public void executeNow(boolean execRemotely) {
        // The run gets a copy, so the task keeps its saved job.
        AppWindow.getInstance().runJob(job.copy(), true);
    }
}
