package t3.schedule;

import java.util.Map;

import t3.utils.export.ImportJob;

/**
 * A JSON import task as the task tree keeps it.
 */
public class JsonImportTask extends TaskRecord {

    public JsonImportTask(Map data) {
        super(data);
    }

    public JobRef<ImportJob> getTarget() {
        return new JobRef<>(job);
    }
}
