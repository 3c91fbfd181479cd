/*
 * Opens a saved CSV import as a tab: the constructor builds the CSV importer on the job's
 * connection and loads the job, and create titles the tab after the task, adds the task toolbar,
 * then runs initialize.
 */
package t3.utils.export.jsonimport;

import org.eclipse.swt.widgets.Composite;

import t3.schedule.TaskRecord;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.export.ImportJob;
import t3.utils.export.tabs.CsvImporter;

/**
 * A saved CSV import task opened in a tab.
 */
public class CsvImportTab extends CsvImporter {

    private CsvImportTab(Composite parent, ImportJob job) {
        super(parent, connectionOf(job), null, null);
        loadJob(job);
    }

    public static CsvImportTab create(Composite parent, DTabItem tab, TaskRecord task, ImportJob job) {
        CsvImportTab importer = new CsvImportTab(parent, job);
        tab.setText(task.getName());
        importer.addTaskToolbar(tab, task);
        importer.initialize();
        return importer;
    }
}
