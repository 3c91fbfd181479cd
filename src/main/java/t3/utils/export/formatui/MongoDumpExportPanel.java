/*
 * Shows the options of a mongodump export and a preview of its documents. The constructor stores
 * the options and builds the tool items. createContents lays out a header, a note, a gzip check
 * box bound to the options, and the preview, which formatDocuments fills.
 */
package t3.utils.export.formatui;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

import t3.utils.ToolBarHost;
import t3.utils.docking.WidgetUtils;
import t3.utils.export.JsonFormat;
import t3.utils.export.options.ExportOptions;
import t3.utils.export.options.JsonOptions;
import t3.utils.export.options.MongoDumpOptions;

/**
 * mongodump export panel: the target is a folder, optionally gzipped. The preview shows the
 * documents as shell JSON.
 */
public class MongoDumpExportPanel extends ExportFormatPanel implements ToolBarHost {

    private final MongoDumpOptions exportOptions;

    public MongoDumpExportPanel(Composite parent, MongoDumpOptions exportOptions, Runnable onChanged, Runnable onUpdate,
            Function sortHandler, Supplier sourceSupplier, Supplier settingsSupplier, Consumer resultConsumer) {
        super(parent, SWT.NONE, onChanged, onUpdate, sortHandler, sourceSupplier, null, settingsSupplier, resultConsumer);
        this.exportOptions = exportOptions;
        createToolItems();
    }

    @Override
    protected void createContents(Composite container) {
        createHeader(container);
        WidgetUtils.createWrappedLabel(container, "The target is a folder; mongodump must be on the PATH.");
        Button gzip = new Button(container, SWT.CHECK);
        gzip.setText("Compress with gzip");
        gzip.setSelection(exportOptions.isGzip());
        // Each toggle writes the flag into the shared options, marks the panel dirty and then runs
        // the onChanged callback, so the callback sees the new value.
        gzip.addListener(SWT.Selection, e -> {
            exportOptions.setGzip(gzip.getSelection());
            markDirty();
            onChanged.run();
        });
        createPreview(container);
    }

    @Override
    protected String formatDocuments(List docs) {
        StringBuilder text = new StringBuilder();
        // Every element must be an org.bson.Document, or the cast throws. Each document becomes
        // one line of shell-style JSON, so two documents give two lines with a trailing newline,
        // and an empty list gives an empty string.
        for (Object doc : docs) {
            text.append(((org.bson.Document) doc).toJson(JsonOptions.settingsFor(JsonFormat.JSON_MONGO_SHELL))).append('\n');
        }
        return text.toString();
    }

    @Override
    public ExportOptions getExportOptions() {
        return exportOptions;
    }
}
