package t3.schedule;

import java.util.Map;

import t3.utils.export.ImportJob;

/**
 * A SQL import task as the task tree keeps it.
 */
public class SqlImportTask extends TaskDescriptor {

    public SqlImportTask(Map data) {
        super(data);
    }

    public JobRef<ImportJob> getTarget() {
        return new JobRef<>(job);
    }
}
