/*
 * Builds a tab that imports one CSV file into a target collection and can save that setup as a CSV
 * import task. create builds the form through FileImportTab, retitles the tab for an existing task
 * and adds the task tool bar. It then calls initialize. createOptions adds the delimiter and
 * header controls. createEntry and load map those controls to and from a CsvEntry, and getKind
 * tags saved state so FileImportTab.restore rebuilds this class.
 */
package t3.utils.export.tabs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.Connection3;
import t3.schedule.CsvImportTask;
import t3.schedule.TaskRecord;
import t3.schedule.model.ItemType;
import t3.schedule.ui.TaskPanelBuilder;
import t3.schedule.ui.TaskToolbar;
import t3.schedule.ui.TaskToolbarFactory;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.export.ExportSettings;
import t3.utils.export.entries.CsvEntry;
import t3.utils.export.entries.ImportEntry;
import t3.utils.export.entries.SourceSpec;

import java.nio.file.Paths;

/**
 * Imports a CSV file into a collection.
 */
public class CsvImporter extends FileImportTab implements ExcelExporter {

    /**
     * Set in createOptions, which runs inside the superclass constructor. These fields have no
     * initialisers, so the values set there are kept after that constructor returns.
     */
    private Text delimiter;
    private Button header;

    protected CsvImporter(Composite parent, Connection3 connection, String database, String collection) {
        super(parent, connection, database, collection, "CSV file:");
    }

    public static CsvImporter create(Composite parent, DTabItem tab, TaskRecord task, Connection3 connection,
            String database, String collection) {
        CsvImporter importer = new CsvImporter(parent, connection, database, collection);
        // Only an existing task renames the tab; a new import keeps the tab's current text.
        if (task != null) {
            tab.setText(task.getName());
        }
        // The tool bar is added after the form exists so that moveAbove can place it before the
        // form's widgets.
        importer.addTaskToolbar(tab, task);
        importer.initialize();
        return importer;
    }

    /** The tool bar above the form that saves the import as a CSV import task and runs it. */
    protected void addTaskToolbar(DTabItem tab, TaskRecord task) {
        // With no task, id, name and group are all null, so the tool bar treats the import as new.
        // The task factory calls buildJob when the task is saved, so the task gets the form's
        // contents at that moment.
        TaskToolbar toolbar = new TaskToolbarFactory().create(this, SWT.NONE, new TaskPanelBuilder().id(task == null ? null : task.getId())
                .name(task == null ? null : task.getName()).group(task == null ? null : task.getParentId()).type(ItemType.CSV_IMPORT)
                .shell(getShell()).factory((name, asNew) -> new CsvImportTask(name, buildJob())).onSaved(saved -> tab.setText(saved.getName()))
                .onRun(this::run).build());
        // A span of three covers the full width of the three-column grid set up by FileImportTab.
        toolbar.setLayoutData(LayoutDataBuilder.create().span(3, 1).build());
        // Moving above null makes the tool bar the first child, so it sits above the path row.
        toolbar.moveAbove(null);
    }

    @Override
    protected void createOptions(Composite parent) {
        // Label, text field and check box fill exactly one three-column row of the grid.
        new Label(parent, SWT.NONE).setText("Delimiter:");
        delimiter = new Text(parent, SWT.BORDER);
        delimiter.setText(",");
        header = new Button(parent, SWT.CHECK);
        header.setText("First line holds the field names");
        header.setSelection(true);
    }

    @Override
    protected ImportEntry createEntry(SourceSpec spec, String file) {
        // An empty delimiter field falls back to a comma. The header flag is the check box state,
        // which starts selected.
        return new CsvEntry(spec, ExportSettings.fromPath(Paths.get(file)), delimiter.getText().isEmpty() ? ","
                : delimiter.getText(), header.getSelection());
    }

    @Override
    protected void load(ImportEntry entry) {
        CsvEntry csv = (CsvEntry) entry;
        // The path field is refilled from the settings' string form, not from the original path
        // text.
        path.setText(csv.getSettings().toString());
        delimiter.setText(csv.getDelimiter());
        header.setSelection(csv.hasHeader());
    }

    @Override
    protected String getKind() {
        // This must stay "csv"; FileImportTab.restore builds a CsvImporter only for that kind.
        return "csv";
    }
}
