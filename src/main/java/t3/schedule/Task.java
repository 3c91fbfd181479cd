/*
 * Saves an export job as a task. create builds the ExportTask subclass. The job is stored through
 * ExportJob.toMap and rebuilt with ExportJob.fromMap. A run passes a copy of the job to the main
 * window.
 */
package t3.schedule;

import java.util.Map;
import java.util.UUID;

import app.eldanex.gui.AppWindow;
import t3.schedule.model.ItemType;
import t3.utils.export.ExportJob;

/**
 * A saved export task.
 */
public class Task extends JobTask<ExportJob> {

    protected Task(String name, ExportJob job) {
        super(name, job);
    }

    protected Task(Map data) {
        super(data);
    }

    @Override
    protected ExportJob decode(Object stored) {
        // The stored value must be the map that encode wrote.
        return ExportJob.fromMap((Map) stored);
    }

    @Override
    protected Object encode() {
        return job.toMap();
    }

    public static Task create(String name, ExportJob job) {
        // The constructors are protected, so outside this package tasks come from here or from
        // ExportTask.
        return new ExportTask(name, job);
    }

    public ExportJob getExportJob() {
        return job;
    }

    public UUID getGroupId() {
        return getParentId();
    }

    @Override
    public ItemType getCategory() {
        return ItemType.EXPORT;
    }

    @Override
    public void executeNow(boolean execRemotely) {
        // The copy runs, not the task's own job.
        AppWindow.getInstance().runExportJob(job.copy(), true);
    }
}
