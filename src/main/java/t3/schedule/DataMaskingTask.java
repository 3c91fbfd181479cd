package t3.schedule;

import java.util.Map;

import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingJob;
import t3.tasks.TaskInfo;

/**
 * A data masking task as the task tree keeps it.
 */
public class DataMaskingTask extends TaskInfo {

    public DataMaskingTask(Map data) {
        super(data);
    }

    public JobRef<DataMaskingJob> getSourceCollection() {
        return new JobRef<>(job);
    }
}
