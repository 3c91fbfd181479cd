/*
 * Saves a BSON folder import as a task: the job, kept in descriptor form by TaskRecord, plus the
 * folder its files are read from. The folder travels with the task through the map under the
 * "folder" key.
 */
package t3.schedule;

import java.util.Map;

import t3.schedule.model.ItemType;
import t3.utils.export.ImportJob;

/**
 * A saved BSON folder import task: the job and the folder its files are read from.
 */
public class BsonFolderImportTask extends TaskRecord {
    private final String folder;

    public BsonFolderImportTask(String name, ImportJob job, String folder) {
        super(name, job.getDescriptor());
        this.folder = folder;
    }

    public BsonFolderImportTask(Map data) {
        super(data);
        // The key is the one toMap writes; a map without it gives a null folder.
        folder = (String) data.get("folder");
    }

    public JobRef<ImportJob> getTarget() {
        return new JobRef<>(job);
    }

    public String getFolder() {
        return folder;
    }

    @Override
    public ItemType getCategory() {
        return ItemType.BSON_FOLDER_IMPORT;
    }

    @Override
    protected Map toMap() {
        // The base map already holds the job and the item fields, so adding the folder here lets a
        // reload restore it.
        Map data = super.toMap();
        data.put("folder", folder);
        return data;
    }
}
