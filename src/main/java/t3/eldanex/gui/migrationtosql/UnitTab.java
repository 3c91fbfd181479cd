/*
 * Builds a three-column grid for one ExportUnit: label, value and button rows, the filter field,
 * two radio buttons for the mapping option, two status labels, a mapping tree and a read-only DDL
 * preview. Edits write straight into the unit: the filter, the option index and column names.
 * Changing the option or pressing "Sample again" samples the source through UnitSampler and
 * replaces the unit's mapping. refreshView reads the unit back into the widgets, and renaming and
 * choosing the target file are handed to MigrationToSqlTab.
 */
package t3.eldanex.gui.migrationtosql;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.Connection3;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.sqlexport.ExportUnit;
import t3.utils.sqlexport.model.MongoCollection;
import t3.utils.sqlexport.mongomappings.FieldMapping;
import t3.utils.sqlexport.mongomappings.MappingFlag;
import t3.utils.sqlexport.mongomappings.MongoMapping;
import t3.utils.sqlexport.mongomappings.TableMapping;
import t3.utils.sqlexport.mongomappings.ValueMapping;
import t3.utils.sqlexport.writers.SqlWriter;

/**
 * The page of one migration unit: its source, filter and targets, how embedded documents are
 * mapped, the tables and columns of the mapping (double-click a column to rename it), and the
 * tables it creates.
 */
class UnitTab extends Composite {
    private final ExportUnit unit;
    private final MigrationToSqlTab tab;
    private final Label source;
    private final Text filter;
    private final Label table;
    private final Label file;
    /**
     * Index i stands for mapping option value i, in the order of the labels below.
     */
    private final Button[] versions = new Button[2];
    private final Label dropTables;
    private final Label status;
    private final TreeViewer mapping;
    private final Text preview;

    UnitTab(CTabFolder parent, ExportUnit unit, MigrationToSqlTab tab) {
        super(parent, SWT.NONE);
        this.unit = unit;
        this.tab = tab;
        setLayout(LayoutBuilder.create().columns(3).build());
        // row adds three cells (title, value label, button), so each call fills exactly one row of
        // the three-column grid.
        source = row("Source:", "Sample again", this::resample);
        new Label(this, SWT.NONE).setText("Filter:");
        filter = new Text(this, SWT.BORDER);
        filter.setLayoutData(LayoutDataBuilder.create().grab(true, false).span(2, 1).build());
        // A null filter is shown as empty text; after any edit the unit holds the field's text, so
        // clearing it stores "" rather than null.
        filter.setText(unit.getFilter() == null ? "" : unit.getFilter());
        // Every keystroke stores the filter in the unit but does not sample again; the new filter
        // only counts at the next resample.
        filter.addListener(SWT.Modify, e -> unit.setFilter(filter.getText()));
        table = row("Target table:", "Rename...", () -> tab.renameUnit(unit));
        file = row("Target file:", "Choose...", () -> tab.chooseTargetFile(unit));
        new Label(this, SWT.NONE).setText("Embedded documents:");
        Composite options = new Composite(this, SWT.NONE);
        options.setLayout(LayoutBuilder.fillDefaults().columns(2).build());
        options.setLayoutData(LayoutDataBuilder.create().span(2, 1).build());
        String[] labels = {"As columns of the parent table", "As tables of their own"};
        for (int i = 0; i < 2; i++) {
            // Copy of i for the lambda, which can only capture effectively final locals.
            int selection = i;
            versions[i] = new Button(options, SWT.RADIO);
            versions[i].setText(labels[i]);
            versions[i].addListener(SWT.Selection, e -> {
                // The radio that loses its selection also fires; checking getSelection and
                // comparing with the stored option makes only the newly chosen button act, and
                // only when the option really changes.
                if (versions[selection].getSelection() && unit.getMappingOptions().getSelection() != selection) {
                    unit.getMappingOptions().setSelection(selection);
                    resample();
                }
            });
        }
        dropTables = new Label(this, SWT.NONE);
        dropTables.setLayoutData(LayoutDataBuilder.create().span(3, 1).grab(true, false).build());
        status = new Label(this, SWT.NONE);
        status.setLayoutData(LayoutDataBuilder.create().span(3, 1).grab(true, false).build());
        mapping = new TreeViewer(this, SWT.BORDER | SWT.FULL_SELECTION);
        mapping.getTree().setLayoutData(LayoutDataBuilder.create().grab(true, true).span(2, 1).build());
        // The input is an Object[] with zero or one MongoMapping; a table lists its fields first,
        // then its child tables.
        mapping.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                return (Object[]) input;
            }

            @Override
            public Object[] getChildren(Object parent) {
                List<Object> children = new ArrayList<>(((TableMapping) parent).getFields());
                children.addAll(((TableMapping) parent).getChildren());
                return children.toArray();
            }

            @Override
            public Object getParent(Object element) {
                return ((t3.utils.sqlexport.mongomappings.MappingNode) element).getParent();
            }

            @Override
            public boolean hasChildren(Object element) {
                // Any TableMapping reports children, so even a table with no fields or child
                // tables shows an expand arrow.
                return element instanceof TableMapping;
            }
        });
        mapping.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                if (element instanceof TableMapping) return "Table " + ((TableMapping) element).getName();
                if (element instanceof ValueMapping) {
                    ValueMapping value = (ValueMapping) element;
                    return value.getFieldName() + " \u2192 " + value.getColumnName() + " (" + value.getSqlType() + ")";
                }
                // Anything that is neither a TableMapping nor a ValueMapping is cast to
                // FieldMapping and labelled as a counter.
                return ((FieldMapping) element).getFieldName() + " (counter)";
            }
        });
        // renameColumn ignores anything but a ValueMapping, so double-clicking a table or a
        // counter does nothing.
        mapping.addDoubleClickListener(e -> renameColumn(mapping.getStructuredSelection().getFirstElement()));
        preview = new Text(this, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
        preview.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
    }

    private Label row(String title, String buttonText, Runnable action) {
        new Label(this, SWT.NONE).setText(title);
        Label value = new Label(this, SWT.NONE);
        value.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        Button button = new Button(this, SWT.PUSH);
        button.setText(buttonText);
        button.addListener(SWT.Selection, e -> action.run());
        return value;
    }

    private void renameColumn(Object element) {
        if (!(element instanceof ValueMapping)) return;
        ValueMapping value = (ValueMapping) element;
        InputDialog dialog = new InputDialog(getShell(), "Column", "Name of the column for " + value.getFieldName() + ":",
                value.getColumnName(), text -> text.isBlank() ? "Enter a column name" : null);
        if (dialog.open() == Window.OK) {
            value.setColumnName(dialog.getValue().trim());
            // The column was changed in place on the ValueMapping; passing the same mapping back
            // through setMapping hands that change to the unit.
            unit.setMapping(unit.getMapping());
        }
    }

    /** Samples the source again and builds a new mapping from it. */
    private void resample() {
        Connection3 connection = tab.getSourceConnection();
        // Without a connected source, nothing happens: the existing mapping stays and no callback
        // runs.
        if (connection == null || !connection.isConnected()) return;
        // Samples 50 documents with the filter as it is now. The callback builds a fresh
        // MongoMapping from the sampled collection, the job's target database and the chosen
        // option, adds one SqlWriter with prefix "DB" and the LINK_OBJECTS_ON_PARENT flag, and
        // sets it on the unit. The option is read when the sample returns, not when it starts.
        new UnitSampler(tab).sample(connection, unit.getDatabase(), unit.getCollection(), 50,
                (schema, documents) -> unit.setMapping(new MongoMapping(unit.getName(), (MongoCollection) schema.getSource(),
                        unit.getJob().getTargetDatabase(), unit.getMappingOptions().getSelection())
                        .addWriter(new SqlWriter(unit.getJob().getFormat()).setPrefix("DB"))
                        .addFlag(MappingFlag.LINK_OBJECTS_ON_PARENT)), unit.getFilter());
    }

    ExportUnit getUnit() {
        return unit;
    }

    /** A newly opened unit without a mapping gets one from a sample of its source. */
    void init(boolean initialize) {
        // Only the first open of a unit without a mapping samples; the view is refreshed at once
        // either way, so it shows an empty tree until the new mapping is set.
        if (initialize && unit.getMapping() == null) resample();
        applyGeneralSetting(unit.getJob().getPreference());
        refreshView();
    }

    /** The source connection is available (again). */
    void applyConnection(boolean restored) {
        // Samples again when there is no mapping yet or when the connection is not a restored one;
        // a restored connection keeps an existing mapping.
        if (unit.getMapping() == null || !restored) resample();
    }

    void applyGeneralSetting(boolean dropFirst) {
        dropTables.setText(dropFirst ? "Existing target tables are dropped and created again." : "Target tables are created; existing ones are kept.");
    }

    /** The source changed but the mapping stays as it is. */
    void keepMapping() {
        refreshView();
    }

    void refreshView() {
        if (isDisposed()) return;
        source.setText(unit.toString());
        table.setText(unit.getName());
        // With a target connection no file is written, so the row shows a placeholder;
        // String.valueOf turns a missing file name into "null".
        file.setText(unit.getJob().shouldConnectTarget() ? "(target connection)" : String.valueOf(unit.getFileName()));
        // Setting a radio's selection from code sends no Selection event, so this does not start a
        // resample through the radio listeners.
        for (int i = 0; i < 2; i++) versions[i].setSelection(unit.getMappingOptions().getSelection() == i);
        status.setText(OverviewMapper.statusOf(unit));
        MongoMapping current = unit.getMapping();
        // An empty array leaves the tree empty; otherwise the single mapping becomes the root.
        mapping.setInput(current == null ? new Object[0] : new Object[] {current});
        mapping.expandAll();
        preview.setText(current == null ? "" : createStatements(current));
        // Label texts change length, so the grid and its nested composites are laid out again.
        layout(true, true);
    }

    private String createStatements(MongoMapping current) {
        StringWriter text = new StringWriter();
        try (PrintWriter script = new PrintWriter(text)) {
            // Binding and its messages work on a copy, so the preview does not bind the unit's own
            // mapping.
            MongoMapping copy = current.copy();
            List messages = new ArrayList();
            copy.bind(messages);
            SqlWriter writer = new SqlWriter(unit.getJob().getFormat());
            // The writer prints into script, which collects everything into text.
            writer.open(null, script);
            for (TableMapping t : copy.getAllTables()) writer.createTable(t.getSqlTable(), false);
            // Messages from binding follow the table statements in the preview.
            messages.forEach(script::println);
        } catch (Exception e) {
            // Any failure replaces the whole preview with the exception's message.
            return e.getMessage();
        }
        return text.toString();
    }
}
