/*
 * Saves a CSV import as a task, keeping the job in descriptor form through TaskRecord and
 * reporting its own category so it is told apart from other imports.
 */
package t3.schedule;

import java.util.Map;

import t3.schedule.model.ItemType;
import t3.utils.export.ImportJob;

/**
 * A saved CSV import task.
 */
public class CsvImportTask extends TaskRecord {

    public CsvImportTask(String name, ImportJob job) {
        super(name, job.getDescriptor());
    }

    public CsvImportTask(Map data) {
        super(data);
    }

    public JobRef<ImportJob> getCsvTarget() {
        return new JobRef<>(job);
    }

    @Override
    public ItemType getCategory() {
        return ItemType.CSV_IMPORT;
    }
}
