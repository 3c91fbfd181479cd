package t3.schedule;

import java.util.Map;

import t3.tasks.Task;
import t3.utils.export.TransferJob;

/**
 * A collection import task as the task tree keeps it.
 */
public class CollectionImportTask extends Task {

    public CollectionImportTask(Map data) {
        super(data);
    }

    public JobRef<TransferJob> getTarget() {
        return new JobRef<>(job);
    }
}
