/*
 * Opens a saved BSON archive import as a tab: the constructor builds the transfer tab on the job's
 * connection and loads the job, then create sets the tab title from the task and runs initialize.
 */
package t3.utils.export.jsonimport;

import org.eclipse.swt.widgets.Composite;

import t3.schedule.TaskRecord;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.export.ImportJob;

/**
 * A saved BSON archive import task opened in a tab.
 */
public class BsonArchiveImportTab extends TransferTab {

    private BsonArchiveImportTab(Composite parent, ImportJob job) {
        super(parent, connectionOf(job), null, null);
        loadJob(job);
    }

    public static BsonArchiveImportTab create(Composite parent, DTabItem tab, ImportJob job, TaskRecord task) {
        BsonArchiveImportTab restore = new BsonArchiveImportTab(parent, job);
        tab.setText(task.getName());
        restore.initialize();
        return restore;
    }
}
