/*
 * Stores a data masking job as a scheduled task, saving it as a map and rebuilding it from one.
 * executeNow starts masking on a copy of the job rather than on the stored job itself.
 */
package t3.tasks;

import java.util.Map;
import java.util.UUID;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingJob;
import t3.schedule.JobTask;
import t3.schedule.model.ItemType;

/**
 * A saved data masking task.
 */
public class TaskInfo extends JobTask<DataMaskingJob> {

    public TaskInfo(String name, DataMaskingJob job) {
        super(name, job);
    }

    public TaskInfo(Map data) {
        super(data);
    }

    /** The folder of the task. */
    public UUID getTimelineId() {
        return getParentId();
    }

    @Override
    protected DataMaskingJob decode(Object stored) {
        return DataMaskingJob.fromMap((Map) stored);
    }

    @Override
    protected Object encode() {
        return job.toMap();
    }

    @Override
    public ItemType getCategory() {
        return ItemType.DATA_MASKING;
    }

    @Override
    public void executeNow(boolean execRemotely) {
        // A copy goes to the run, and the included units are read from that same copy.
        DataMaskingJob copy = job.copy();
        AppWindow.getInstance().applyDataMasking(copy, copy.getIncludedUnits(), true);
    }
}
