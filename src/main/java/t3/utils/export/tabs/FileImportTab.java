/*
 * Builds and runs a one-file import into a collection of an open connection. The constructor lays
 * out a three-column form: file path with a browse button, target database, target collection,
 * insert mode, subclass options and a run button with a status label. buildJob turns the form into
 * an ImportJob with a single entry made by the subclass. run executes that job in the background
 * and reports the count or the error. getState saves the kind and the job descriptor; restore
 * rebuilds a CsvImporter or TransferTab from them and refills the form with loadJob.
 */
package t3.utils.export.tabs;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.Connection3;
import app.utils.connman.ConnectionManager;
import t3.utils.BackgroundTasks;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetUtils;
import t3.utils.export.ImportJob;
import t3.utils.export.InsertMode;
import t3.utils.export.entries.ImportEntry;
import t3.utils.export.entries.SourceSpec;
import t3.utils.export.jsonimport.TransferTab;
import t3.utils.gui.ChoiceCombo;
import t3.utils.state.PropertyBag;

/**
 * A tab that imports a file into a target database and collection of an open connection and runs
 * the import in the background. Subclasses add their options and make the import entry.
 */
public abstract class FileImportTab extends t3.utils.ao.tabs.TabContent {

    protected final Connection3 connection;
    protected final Text path;
    protected final Text database;
    protected final Text collection;
    /**
     * Starts as OVERWRITE_EXISTING and follows the insert-mode combo. It is also overwritten by
     * loadJob.
     */
    protected InsertMode insertMode = InsertMode.OVERWRITE_EXISTING;
    private final Label status;

    protected FileImportTab(Composite parent, Connection3 connection, String databaseName, String collectionName,
            String pathLabel) {
        super(parent, SWT.NONE);
        this.connection = connection;
        // Three columns: each row below fills them exactly, with field rows spanning two columns
        // after their label.
        setLayout(LayoutBuilder.create().margins(10, 10).columns(3).build());
        new Label(this, SWT.NONE).setText(pathLabel);
        path = new Text(this, SWT.BORDER);
        path.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        Button browse = new Button(this, SWT.PUSH);
        browse.setText("Browse...");
        browse.addListener(SWT.Selection, e -> {
            String chosen = choosePath();
            // A cancelled dialog returns null, which leaves the current path unchanged.
            if (chosen != null) {
                path.setText(chosen);
            }
        });
        database = field("Target database:", databaseName);
        collection = field("Target collection:", collectionName);
        new Label(this, SWT.NONE).setText("When an _id exists:");
        ChoiceCombo<InsertMode> mode = ChoiceCombo.create(this, InsertMode.class, insertMode, InsertMode::toLongDescription);
        mode.setOnChange(m -> insertMode = m);
        // An empty label fills the third cell of the insert-mode row so the subclass options start
        // a new row.
        new Label(this, SWT.NONE);
        // Called from this constructor, before subclass field initialisers run. A subclass field
        // with an initialiser would lose the widget set here.
        createOptions(this);
        Button run = new Button(this, SWT.PUSH);
        run.setText("Run import");
        run.addListener(SWT.Selection, e -> run());
        status = new Label(this, SWT.WRAP);
        status.setLayoutData(LayoutDataBuilder.create().grab(true, false).span(2, 1).build());
    }

    private Text field(String label, String value) {
        new Label(this, SWT.NONE).setText(label);
        Text text = new Text(this, SWT.BORDER);
        // A null name shows as an empty field.
        text.setText(value == null ? "" : value);
        text.setLayoutData(LayoutDataBuilder.create().grab(true, false).span(2, 1).build());
        return text;
    }

    protected String choosePath() {
        return new FileDialog(getShell(), SWT.OPEN).open();
    }

    /** Adds the options of the file format (three columns). */
    protected abstract void createOptions(Composite parent);

    /**
     * Builds the format-specific entry for the target spec and the trimmed file path.
     */
    protected abstract ImportEntry createEntry(SourceSpec spec, String file);

    /** Fills the form from a saved entry. */
    protected abstract void load(ImportEntry entry);

    protected abstract String getKind();

    /**
     * Only the first entry is used; an empty job leaves the form as it is. The subclass's load
     * fills its own options after the common fields.
     */
    protected void loadJob(ImportJob job) {
        if (!job.getEntries().isEmpty()) {
            ImportEntry entry = job.getEntries().get(0);
            database.setText(entry.getSpec().getDatabase());
            collection.setText(entry.getSpec().getCollection());
            insertMode = entry.getSpec().getInsertMode();
            load(entry);
        }
    }

    protected ImportJob buildJob() {
        // Without a connection the spec gets a null connection id. Database and collection names
        // are trimmed, so " shop " targets "shop".
        SourceSpec spec = new SourceSpec(connection == null ? null : connection.getId(), database.getText().trim(),
                collection.getText().trim(), insertMode);
        return new ImportJob(List.of(createEntry(spec, path.getText().trim())));
    }

    protected void run() {
        // A blank path or a missing connection stops here before any job is built, so no
        // background task starts.
        if (connection == null || path.getText().isBlank()) {
            status.setText("Choose a file and open this tab from a connection first.");
            return;
        }
        ImportJob job = buildJob();
        status.setText("Importing...");
        // Both callbacks go through runIfAlive, so a status label that was disposed while the
        // import ran is left alone.
        BackgroundTasks.onComplete(BackgroundTasks.create(job::execute, "Import"),
                count -> WidgetUtils.runIfAlive(status, () -> status.setText(count + " documents imported.")),
                error -> WidgetUtils.runIfAlive(status, () -> status.setText("Import failed: " + error.getMessage())));
    }

    @Override
    public PropertyBag getState() {
        ImportTabState state = new ImportTabState();
        state.put("kind", getKind());
        // The job is rebuilt from the current form, so the saved state holds what is on screen
        // now, even if it has not run.
        state.put("job", buildJob().getDescriptor());
        return state;
    }

    protected static Connection3 connectionOf(ImportJob job) {
        // The connection comes from the first entry's spec; no entries or a null id give no
        // connection.
        UUID id = job.getEntries().isEmpty() ? null : job.getEntries().get(0).getSpec().getConnectionId();
        // Only an already open connection is returned, so a restored tab may have a null
        // connection and run will refuse to start.
        return id == null ? null : ConnectionManager.getInstance().getOpenConnection(id);
    }

    static FileImportTab restore(ImportTabState state, Composite parent) {
        // State without a job restores no tab.
        if (state.get("job") == null) {
            return null;
        }
        ImportJob job = ImportJob.fromDescriptor((Map) state.get("job"));
        // Any kind other than "csv" restores a TransferTab. Target names start as null and are
        // filled by loadJob from the saved job.
        FileImportTab tab = "csv".equals(state.get("kind")) ? new CsvImporter(parent, connectionOf(job), null, null)
                : new TransferTab(parent, connectionOf(job), null, null);
        tab.loadJob(job);
        return tab;
    }
}
