/*
 * Options panel for exports that write into another collection. Below the shared source and target
 * header, it adds a button that opens the target collection selector and a choice of insert mode,
 * followed by the common preview. Both edits update the options, mark the unit dirty and report
 * the change. The panel listens to the options' masking while it is alive, and the preview prints
 * each document as shell-style JSON, one per line.
 */
package t3.utils.export.formatui;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.ToolBarHost;
import t3.utils.docking.LayoutBuilder;
import t3.utils.export.InsertMode;
import t3.utils.export.JsonFormat;
import t3.utils.export.dialogs.selection.ExportTargetSelectorDialog;
import t3.utils.export.incremental.ExportEndpoint;
import t3.utils.export.options.CollectionOptions;
import t3.utils.export.options.ExportOptions;
import t3.utils.export.options.JsonOptions;
import t3.utils.export.query.ExportQueryTarget;
import t3.utils.export.target.ExportTarget;
import t3.utils.gui.ChoiceCombo;

/**
 * Export into another collection: the target collection and the insert mode.
 */
public class CollectionExportPanel extends ExportFormatPanel implements ToolBarHost {

    private final CollectionOptions exportOptions;

    public CollectionExportPanel(Composite parent, CollectionOptions exportOptions, Runnable onChanged, Runnable onUpdate,
            Function sortHandler, Supplier sourceSupplier, Supplier settingsSupplier, Consumer resultConsumer) {
        // Null fills the base constructor's analysis service parameter.
        super(parent, SWT.NONE, onChanged, onUpdate, sortHandler, sourceSupplier, null, settingsSupplier, resultConsumer);
        this.exportOptions = exportOptions;
        // This is paired with the dispose listener below, so the masking drops this panel once it
        // is disposed.
        exportOptions.getMasking().addListener(this);
        addDisposeListener(e -> exportOptions.getMasking().removeListener(this));
        createToolItems();
    }

    @Override
    protected void createContents(Composite container) {
        // bindOptions must run before the header and preview. It may add the incremental section,
        // which the base later shows or hides in updateSelections.
        bindOptions(container, exportOptions);
        createHeader(container);
        Composite area = new Composite(container, SWT.NONE);
        area.setLayout(LayoutBuilder.create().margins(0, 0).columns(2).build());
        Button change = new Button(area, SWT.PUSH);
        change.setText("Change target collection...");
        change.addListener(SWT.Selection, e -> chooseTarget());
        // This empty label fills the second column of the two-column grid, so the insertion mode
        // label starts a new row.
        new Label(area, SWT.NONE);
        new Label(area, SWT.NONE).setText("Insertion mode:");
        ChoiceCombo<InsertMode> mode = ChoiceCombo.create(area, InsertMode.class, exportOptions.getInsertMode(),
                InsertMode::toLongDescription);
        mode.setOnChange(m -> {
            exportOptions.setInsertMode(m);
            markDirty();
            onChanged.run();
        });
        createPreview(container);
    }

    private void chooseTarget() {
        // The current source is described to the dialog by its connection id, database and
        // collection.
        ExportQueryTarget source = new ExportQueryTarget(exportOptions.getSource().getConnectionId(),
                exportOptions.getSource().getDatabaseName(), exportOptions.getSource().getCollectionName());
        ExportTargetSelectorDialog dialog = new ExportTargetSelectorDialog(getShell(), source,
                exportOptions.getTarget().getCollection(), ExportEndpoint.TARGET);
        dialog.setTitle("Export target");
        // Cancel leaves the target unchanged. On OK, the selection becomes the new target and the
        // target text is reloaded before the change is reported.
        if (dialog.open() == Window.OK) {
            exportOptions.setTarget(new ExportTarget(dialog.getSelection()));
            reloadTarget();
            markDirty();
            onChanged.run();
        }
    }

    @Override
    protected String formatDocuments(List docs) {
        StringBuilder text = new StringBuilder();
        for (Object doc : docs) {
            // Each entry is cast to a BSON document, so the list must hold only those.
            text.append(((org.bson.Document) doc).toJson(JsonOptions.settingsFor(JsonFormat.JSON_MONGO_SHELL))).append('\n');
        }
        return text.toString();
    }

    @Override
    public ExportOptions getExportOptions() {
        return exportOptions;
    }
}
