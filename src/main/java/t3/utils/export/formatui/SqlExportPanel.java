/*
 * Edits the table name and CREATE TABLE flag of an SQL export and previews the script. The panel
 * listens to the options' masking settings from construction until it is disposed. The two
 * controls write straight into the shared SqlOptions and call onDataChanged, and the preview text
 * comes from SqlOptions.render.
 */
package t3.utils.export.formatui;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.ToolBarHost;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.export.options.ExportOptions;
import t3.utils.export.options.SqlOptions;

/**
 * SQL export panel: the table name and whether the script creates the table.
 */
public class SqlExportPanel extends ExportFormatPanel implements ToolBarHost {

    private final SqlOptions exportOptions;

    public SqlExportPanel(Composite parent, SqlOptions exportOptions, Runnable onChanged, Runnable onUpdate,
            Function sortHandler, Supplier sourceSupplier, Supplier settingsSupplier, Consumer resultConsumer) {
        super(parent, SWT.NONE, onChanged, onUpdate, sortHandler, sourceSupplier, null, settingsSupplier, resultConsumer);
        this.exportOptions = exportOptions;
        // Registering here and removing the listener in the dispose listener means the masking
        // settings stop notifying this panel once it is disposed.
        exportOptions.getMasking().addListener(this);
        addDisposeListener(e -> exportOptions.getMasking().removeListener(this));
        createToolItems();
    }

    @Override
    protected void createContents(Composite container) {
        bindOptions(container, exportOptions);
        createHeader(container);
        createSpacer(container);
        Composite area = new Composite(container, SWT.NONE);
        // With two columns, the label and text field share a row, and the check box then falls
        // into the first cell of the next row.
        area.setLayout(LayoutBuilder.create().margins(0, 0).columns(2).build());
        area.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        new Label(area, SWT.NONE).setText("Table name:");
        Text table = new Text(area, SWT.BORDER);
        table.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        table.setText(exportOptions.getTableName());
        // Fires on each keystroke, so the table name in the options and the preview follow every
        // edit, including an empty name.
        table.addModifyListener(e -> {
            exportOptions.setTableName(table.getText());
            onDataChanged(null);
        });
        Button create = new Button(area, SWT.CHECK);
        create.setText("Add a CREATE TABLE statement");
        create.setSelection(exportOptions.isCreateTable());
        create.addListener(SWT.Selection, e -> {
            exportOptions.setCreateTable(create.getSelection());
            onDataChanged(null);
        });
        createPreview(container);
    }

    @Override
    protected String formatDocuments(List docs) {
        // The whole script is built by the options object from its current table name and flag, so
        // the preview reflects both.
        return exportOptions.render(docs);
    }

    @Override
    public ExportOptions getExportOptions() {
        return exportOptions;
    }
}
