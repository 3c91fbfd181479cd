/*
 * CSV options panel. Below the shared source and target header, it edits the delimiter, the column
 * list and the header-row flag. Each change is written straight into the CSV options, and
 * onDataChanged then marks the unit dirty, rereads the preview and reports the change. The preview
 * text comes from the options' own render, so it follows the same rules as the written output.
 * Like the other format panels, it listens to the options' masking until it is disposed.
 */
package t3.utils.export.formatui;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.ToolBarHost;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.export.options.CsvOptions;
import t3.utils.export.options.ExportOptions;

/**
 * CSV export panel: delimiter, header row and the exported columns.
 */
public class CsvExportPanel extends ExportFormatPanel implements ToolBarHost {

    private final CsvOptions exportOptions;

    public CsvExportPanel(Composite parent, CsvOptions exportOptions, Runnable onChanged, Runnable onUpdate,
            Function sortHandler, Supplier sourceSupplier, Supplier settingsSupplier, Consumer resultConsumer) {
        super(parent, SWT.NONE, onChanged, onUpdate, sortHandler, sourceSupplier, null, settingsSupplier, resultConsumer);
        this.exportOptions = exportOptions;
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
        area.setLayout(LayoutBuilder.create().margins(0, 0).columns(2).build());
        area.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        new Label(area, SWT.NONE).setText("Delimiter:");
        Text delimiter = new Text(area, SWT.BORDER);
        delimiter.setText(exportOptions.getDelimiter());
        delimiter.addModifyListener(e -> {
            // An empty delimiter is not stored, so the options keep the previous one while the
            // field is cleared during an edit.
            if (!delimiter.getText().isEmpty()) {
                exportOptions.setDelimiter(delimiter.getText());
                onDataChanged(null);
            }
        });
        new Label(area, SWT.NONE).setText("Columns (comma separated, empty for all fields):");
        Text columns = new Text(area, SWT.BORDER);
        columns.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // Null columns show as an empty field. A list is joined with comma and space, which the
        // parser below reads back unchanged.
        columns.setText(exportOptions.getColumns() == null ? "" : String.join(", ", exportOptions.getColumns()));
        columns.addModifyListener(e -> {
            // For example, "name, , age" becomes [name, age]: each piece is trimmed and empty
            // pieces are dropped.
            List<String> names = Arrays.stream(columns.getText().split(",")).map(String::trim).filter(c -> !c.isEmpty())
                    .collect(Collectors.toList());
            // An empty result is stored as null, which the label describes as all fields.
            exportOptions.setColumns(names.isEmpty() ? null : names);
            onDataChanged(null);
        });
        Button header = new Button(area, SWT.CHECK);
        header.setText("Write a header row");
        header.setSelection(exportOptions.isHeader());
        header.addListener(SWT.Selection, e -> {
            exportOptions.setHeader(header.getSelection());
            onDataChanged(null);
        });
        createPreview(container);
    }

    @Override
    protected String formatDocuments(List docs) {
        return exportOptions.render(docs);
    }

    @Override
    public ExportOptions getExportOptions() {
        return exportOptions;
    }
}
