package t3.utils.export.jsonimport;

import org.eclipse.swt.widgets.Composite;

import t3.schedule.TaskRecord;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.export.ImportJob;

/**
 * A saved BSON folder import task opened in a tab; the task's folder is the dump to restore.
 */
public class BsonFolderImportTab extends TransferTab {

    private BsonFolderImportTab(Composite parent, ImportJob job, String folder) {
        super(parent, connectionOf(job), null, null);
        loadJob(job);
        if (folder != null) {
            path.setText(folder);
        }
    }

    public static BsonFolderImportTab create(Composite parent, DTabItem tab, ImportJob job, TaskRecord task, String folder) {
        BsonFolderImportTab restore = new BsonFolderImportTab(parent, job, folder);
        tab.setText(task.getName());
        restore.initialize();
        return restore;
    }
}
