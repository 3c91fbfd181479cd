/*
 * Base tab for one export unit, where the unit is the format options object itself. The
 * constructor only stores callbacks and sets the layout. setExportJob and initializeContent then
 * build the scrolled content, and the subclass's createContents calls bindOptions, createHeader
 * and createPreview. Edits follow one path: markDirty runs onUpdate, refreshPreview reads a few
 * documents on a FetchTask through the unit's masking, and onChanged reports the change. The
 * unmasked preview documents also supply the field names used by the incremental section and the
 * masking editor.
 */
package t3.utils.export.formatui;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bson.Document;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingDocumentWriterBuilder;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SourceCollectionRef;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionManager;
import t3.eldanex.gui.datamasking.datamaskinggui.actions.MaskingEditorDialog;
import t3.utils.DocumentConverter;
import t3.utils.SqlSourceBuilder;
import t3.utils.TableListener;
import t3.utils.data.fetch.callback.FetchTask;
import t3.utils.data.fetch.result.ResultContent;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.documents.pipeline.sinks.DocumentBuffer;
import t3.utils.export.ClipboardLocation;
import t3.utils.export.ExportJob;
import t3.utils.export.ExportOptions;
import t3.utils.export.FileLocation;
import t3.utils.export.gui.incremental.ExportPaths;
import t3.utils.export.incremental.IncrementalSection;
import t3.utils.export.query.ExportQueryTarget;
import t3.utils.export.source.ExportSource;
import t3.utils.export.source.MongoQuerySource;
import t3.utils.export.target.ExportTarget;
import t3.utils.export.unit.ExportUnit;
import t3.utils.gui.Spinner;
import t3.utils.gui.SpinnerSize;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.pipeline.dispatch.writer.DispatchContext;
import t3.utils.pipeline.dispatch.writer.IDispatchDocumentWriter;

/**
 * The tab of one export unit: its source, target, format options, masking, incremental
 * execution and a preview of the first documents as they will be written. Subclasses add the
 * format's own options in createContents.
 */
public abstract class ExportFormatPanel extends Composite implements TableListener {

    /**
     * This caps how many documents the preview reads, and the number also appears in the preview
     * title.
     */
    private static final int PREVIEW_SIZE = 10;

    final Runnable onChanged;
    final Runnable onUpdate;
    /**
     * Called with the unit when Clipboard is checked. Only a Boolean.TRUE result switches the
     * target to the clipboard.
     */
    private final Function checkClipboard;
    /**
     * Supplies the job-level options that toggleClipboard uses to rebuild a file path.
     */
    private final Supplier jobOptions;
    protected final Supplier settingsSupplier;
    /**
     * Receives this panel when the Close unit tab item is pressed.
     */
    private final Consumer onClose;
    protected MaskingEditorDialog editorDialog;
    Text statusLabel;
    Spinner progressIndicator;
    private ScrolledComposite scroller;
    private Composite content;
    private Text targetText;
    private Button clipboardButton;
    private IncrementalSection incremental;
    private MongoQueryExportPanel queryPanel;
    private ExportJob exportJob;
    /**
     * The job's format options. A TRUE value under HIDE_INCREMENTAL hides the incremental section.
     */
    private Map formatOptions;
    /**
     * Field names kept in the shown preview documents. Null keeps every field.
     */
    private List<String> previewColumns;
    /**
     * Holds the unmasked documents of the last preview read and is replaced by each read. Until
     * the first read finishes it is empty, so no field names are known.
     */
    private List<Document> preview = new ArrayList<>();

    protected ExportFormatPanel(Composite parent, int style, Runnable onChanged, Runnable onUpdate,
            Function checkClipboard, Supplier jobOptions, Object analysisService, Supplier settingsSupplier,
            Consumer onClose) {
        super(parent, style);
        this.onChanged = onChanged;
        this.onUpdate = onUpdate;
        this.checkClipboard = checkClipboard;
        this.jobOptions = jobOptions;
        this.settingsSupplier = settingsSupplier;
        this.onClose = onClose;
        setLayout(LayoutBuilder.create().margins(0, 0).build());
    }

    /** Adds the format's widgets; called once the panel knows its job. */
    protected abstract void createContents(Composite container);

    public abstract t3.utils.export.options.ExportOptions getExportOptions();

    public ExportUnit getUnit() {
        // A subclass's options object must also be an ExportUnit, or this cast throws.
        return (ExportUnit) getExportOptions();
    }

    protected void createToolItems() {
        ToolBar toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(this);
        addItem(toolBar, "Open in collection tab", IconName.OpenInTab, this::openInEditor);
        addItem(toolBar, "Open field masking editor", IconName.DataMasking, () -> openEditor(getShell()));
        // Refresh goes through onRefresh with OPTIONS, so the selections are reloaded before the
        // preview is reread.
        addItem(toolBar, "Refresh preview", IconName.Refresh, this::refreshPanel);
        addItem(toolBar, "Close unit tab", IconName.Remove, () -> onClose.accept(this));
    }

    private static void addItem(ToolBar toolBar, String text, IconName icon, Runnable action) {
        ToolItem item = new ToolItem(toolBar, SWT.PUSH);
        item.setText(text);
        item.setImage(IconLoader.load(icon));
        item.addListener(SWT.Selection, e -> action.run());
    }

    public void setExportJob(ExportJob job) {
        exportJob = job;
        formatOptions = job.getOptions().formatOptions;
        // Before initializeContent no widgets exist, and initializeContent applies the selections
        // itself.
        if (content != null) {
            updateSelections();
        }
    }

    /** Builds the content in a scrolled area; the panel must have its job first. */
    public void initializeContent() {
        scroller = new ScrolledComposite(this, SWT.V_SCROLL | SWT.H_SCROLL);
        scroller.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        // Both directions expand, so the content fills the viewport. applyInitialLayout later sets
        // the minimum size below which scrollbars appear.
        scroller.setExpandHorizontal(true);
        scroller.setExpandVertical(true);
        content = new Composite(scroller, SWT.NONE);
        content.setLayout(LayoutBuilder.create().margins(10, 10).spacing(5, 8).build());
        scroller.setContent(content);
        createContents(content);
        // These steps come after createContents because they use the widgets it creates.
        updateSelections();
        refreshPreview();
    }

    public void applyInitialLayout() {
        if (scroller != null) {
            scroller.setMinSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        }
    }

    /** Incremental execution for single collections; the field names come from the preview. */
    protected void bindOptions(Composite container, t3.utils.export.options.ExportOptions options) {
        ExportSource source = options.getSource();
        // Only query-based sources get incremental execution. For other sources incremental stays
        // null, and updateSelections skips it.
        if (source instanceof ExportQueryTarget || source instanceof MongoQuerySource) {
            // The section reports edits like any other change, lays the panel out again through
            // the two callbacks, and reads field names from the last preview.
            incremental = new IncrementalSection(container, options, () -> {
                markDirty();
                onChanged.run();
            }, true, false, this::applyInitialLayout, this::updateToolBars, this::getFieldNames);
        }
    }

    private void updateToolBars() {
        layout(true, true);
    }

    private Set<String> getFieldNames() {
        // Insertion order keeps fields in the order they are first seen. For example, documents
        // {a, b} then {b, c} give a, b, c.
        Set<String> names = new LinkedHashSet<>();
        preview.forEach(d -> names.addAll(d.keySet()));
        return names;
    }

    protected void createHeader(Composite container) {
        Label title = new Label(container, SWT.NONE);
        title.setText("Source");
        title.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        ExportSource source = getExportOptions().getSource();
        // A Mongo query source is edited in place, and a query edit marks the unit dirty, rereads
        // the preview and reports the change. Other sources only show their description.
        if (source instanceof MongoQuerySource) {
            queryPanel = new MongoQueryExportPanel(container, SWT.NONE, getExportOptions(), () -> {
                markDirty();
                refreshPreview();
                onChanged.run();
            }, () -> ConnectionManager.getInstance().getOpenConnection(source.getConnectionId()));
            queryPanel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
            queryPanel.setLayout(LayoutBuilder.create().margins(0, 0).build());
            queryPanel.createToolItems();
        } else {
            WidgetUtils.createWrappedLabel(container, source.getDescription());
        }
        Label target = new Label(container, SWT.NONE);
        target.setText("Target");
        target.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        Composite row = new Composite(container, SWT.NONE);
        row.setLayout(LayoutBuilder.create().margins(0, 0).columns(3).build());
        row.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        targetText = new Text(row, SWT.BORDER);
        targetText.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        targetText.addModifyListener(e -> {
            // Typed text is stored only for file targets. Blank text, a collection target or the
            // clipboard leaves the target alone. Only markDirty follows; the preview is not reread
            // and no change is reported.
            if (!targetText.getText().isBlank() && !getUnit().getTarget().isCollection() && !isClipboard()) {
                getUnit().setTarget(new ExportTarget(FileLocation.fromString(targetText.getText())));
                markDirty();
            }
        });
        Button browse = new Button(row, SWT.PUSH);
        browse.setText("Browse...");
        browse.addListener(SWT.Selection, e -> chooseFile());
        clipboardButton = new Button(row, SWT.CHECK);
        clipboardButton.setText("Clipboard");
        clipboardButton.addListener(SWT.Selection, e -> toggleClipboard());
        // A collection target cannot be changed here, so the text is read-only and the file
        // controls are hidden.
        if (getUnit().getTarget().isCollection()) {
            targetText.setEditable(false);
            browse.setVisible(false);
            clipboardButton.setVisible(false);
        }
    }

    private boolean isClipboard() {
        return getUnit().getTarget().getLocation() instanceof ClipboardLocation;
    }

    private void chooseFile() {
        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        // The save dialog asks for confirmation before overwriting an existing file.
        dialog.setOverwrite(true);
        String path = dialog.open();
        // Null means the dialog was cancelled, so the target is kept.
        if (path != null) {
            getUnit().setTarget(new ExportTarget(FileLocation.fromString(path)));
            reloadTarget();
            markDirty();
            onChanged.run();
        }
    }

    private void toggleClipboard() {
        ExportUnit unit = getUnit();
        // Checking the box asks checkClipboard first. A refusal falls to the file branch, just
        // like unchecking.
        if (clipboardButton.getSelection() && Boolean.TRUE.equals(checkClipboard.apply(unit))) {
            unit.setTarget(new ExportTarget(ClipboardLocation.forDisplay(getDisplay())));
        } else {
            // The file path is rebuilt from the job's target folder, path options and file name
            // for this unit. Its parts are then rejoined with the platform separator.
            ExportOptions options = (ExportOptions) jobOptions.get();
            unit.setTarget(new ExportTarget(FileLocation.fromPath(Paths.get(String.join(File.separator, ExportPaths.split(
                    ExportPaths.buildPath(options.getTargetFolder(), unit, options.pathOptions, options.getFileName()),
                    options.pathOptions))))));
        }
        // reloadTarget also sets the checkbox from the target, so a refused switch shows it
        // unchecked again.
        reloadTarget();
        markDirty();
        onChanged.run();
    }

    protected void createSpacer(Composite container) {
        new Label(container, SWT.NONE).setLayoutData(LayoutDataBuilder.create().hint(SWT.DEFAULT, 4).build());
    }

    protected void createPreview(Composite container) {
        Label label = new Label(container, SWT.NONE);
        label.setText("Output preview (first " + PREVIEW_SIZE + " documents)");
        label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        progressIndicator = new Spinner(container, SWT.NONE, SpinnerSize.Spinner16x16);
        statusLabel = new Text(container, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
        statusLabel.setLayoutData(LayoutDataBuilder.create().grab(true, true).hint(SWT.DEFAULT, 200).build());
        Button refresh = new Button(container, SWT.PUSH);
        refresh.setText("Refresh preview");
        refresh.addSelectionListener(new PanelRefreshListener(this));
    }

    /** The preview text of the documents as this format writes them. */
    protected abstract String formatDocuments(List docs);

    protected void updateSelections() {
        // Nothing is updated before createHeader has made the target text, or after disposal.
        if (WidgetUtils.isDisposed(targetText)) {
            return;
        }
        reloadTarget();
        if (incremental != null) {
            // The section is shown unless the format options set HIDE_INCREMENTAL to TRUE. With no
            // format options it is shown.
            incremental.setVisible(formatOptions == null || !Boolean.TRUE.equals(formatOptions.get(ExportOptions.HIDE_INCREMENTAL)));
        }
        if (queryPanel != null) {
            queryPanel.update();
        }
    }

    /** Keeps what the widgets show in the unit; the widgets write through as they change. */
    protected void syncOptions() {
        // This follows the same rules as the text's modify listener: a non-blank file path is
        // stored only while the text exists.
        if (!WidgetUtils.isDisposed(targetText) && !isClipboard() && !getUnit().getTarget().isCollection()
                && !targetText.getText().isBlank()) {
            getUnit().setTarget(new ExportTarget(FileLocation.fromString(targetText.getText())));
        }
    }

    protected void onRefresh(RefreshEvent event) {
        updateSelections();
        // A TARGET refresh only reloads the widgets. Any other event also rereads the preview.
        if (event != RefreshEvent.TARGET) {
            refreshPreview();
        }
    }

    final void refreshPanel() {
        onRefresh(RefreshEvent.OPTIONS);
    }

    /** Limits the preview to the given fields; null shows every field. */
    protected void applyColumns(List columns) {
        // The new columns take effect on the next preview read; the text already shown is not
        // filtered again.
        previewColumns = columns;
    }

    void markDirty() {
        // This only reports that the unit was edited. Rereading the preview and running onChanged
        // are separate steps.
        onUpdate.run();
    }

    protected void applyMasking() {
        refreshPreview();
    }

    @Override
    public void onChange(Object source) {
        // Table changes are handled like any other data change.
        onDataChanged(source);
    }

    public void onDataChanged(Object data) {
        markDirty();
        refreshPreview();
        onChanged.run();
    }

    public void openInEditor() {
        ExportSource source = getExportOptions().getSource();
        AppWindow.getInstance().openCollectionTab(ConnectionManager.getInstance().getOpenConnection(
                source.getConnectionId()), source.getDatabaseName(), source.getCollectionName());
    }

    /** Opens the masking editor on the fields of the preview. */
    public void openEditor(Shell shell) {
        DataMaskingUnit masking = getUnit().getMasking();
        // A missing mapping is seeded from the source collection name and the preview's fields,
        // while an existing one is kept. The fields are empty if no preview has been read yet.
        if (masking.getMapping() == null) {
            masking.setMapping(new SourceCollectionRef(SqlSourceBuilder.build(getExportOptions().getSource()
                    .getCollectionName(), getSelectedFields(), true, true, true)));
        }
        // Opening the editor marks masking as required for the unit.
        getUnit().setMaskingRequired(true);
        editorDialog = new MaskingEditorDialog(shell, masking);
        editorDialog.open();
    }

    /** The fields of the previewed documents. */
    protected List getSelectedFields() {
        // Returns a copy, in first-seen order.
        return new ArrayList<>(getFieldNames());
    }

    public void refreshAfterRun() {
        onRefresh(RefreshEvent.RUN);
    }

    public void reloadTarget() {
        if (!WidgetUtils.isDisposed(targetText)) {
            ExportTarget target = getUnit().getTarget();
            // A null target shows as empty text.
            targetText.setText(target == null ? "" : target.toString());
            // The text is disabled while the clipboard is the target, and the checkbox mirrors
            // that state.
            targetText.setEnabled(!isClipboard());
            clipboardButton.setSelection(isClipboard());
        }
    }

    public void updateTarget(ExportUnit unit) {
        reloadTarget();
    }

    public void setFormatOptions(Map formatOptions) {
        this.formatOptions = formatOptions;
    }

    public void refreshOptions() {
        onRefresh(RefreshEvent.OPTIONS);
    }

    /** Reads the first documents of the source, masked as the unit masks them, and shows them. */
    protected void refreshPreview() {
        // Without the preview widgets, because createPreview was never called or the panel is
        // disposed, no read is started.
        if (WidgetUtils.isDisposed(statusLabel)) {
            return;
        }
        progressIndicator.setVisible(true);
        progressIndicator.start();
        ExportUnit unit = getUnit();
        ResultContent content = new ResultContent();
        // readPreview runs inside the FetchTask, and the shared ResultContent carries its result
        // to PreviewUpdateListener.
        new FetchTask(() -> readPreview(unit), content, new PreviewUpdateListener(this, content)).start();
    }

    private List readPreview(ExportUnit unit) {
        ExportSource source = unit.getSource();
        // A source without a connection id reads with a null connection. A source with an id needs
        // that connection open, or the read fails with a message asking to connect.
        Connection3 connection = source.getConnectionId() == null ? null
                : ConnectionManager.getInstance().getOpenConnection(source.getConnectionId());
        if (source.getConnectionId() != null && connection == null) {
            throw new IllegalStateException("Connect to " + source.getRootName() + " to see a preview");
        }
        // A source may expand into several parts, and the preview reads only the first one.
        List<ExportSource> parts = source.expand(connection);
        DocumentBuffer buffer = new DocumentBuffer();
        IDispatchDocumentWriter writer = buffer;
        DataMaskingUnit masking = unit.getMasking();
        // Masking applies only when it is enabled and a mapping exists. The masking writer wraps
        // the buffer, so documents reach the buffer already masked.
        if (unit.isMaskingEnabled() && masking.getMapping() != null) {
            writer = MaskingDocumentWriterBuilder.create(buffer, masking.getMapping().getMaskedFields(), masking.getSession())
                    .withKeepSession().build();
        }
        List<Document> read = new ArrayList<>();
        writer.begin();
        if (!parts.isEmpty()) {
            for (Document document : parts.get(0).read(connection)) {
                // The check runs before adding, so at most PREVIEW_SIZE documents are kept. With
                // ten already read, the eleventh ends the loop.
                if (read.size() == PREVIEW_SIZE) {
                    break;
                }
                read.add(document);
                // The context carries the first part's collection and the count after adding, so
                // the first document gets 1.
                writer.write(DocumentConverter.fromBson(document), new DispatchContext(parts.get(0).getCollectionName(), read.size()));
            }
        }
        // finish and close also run when nothing was read, so the writer chain is ended for an
        // empty source too.
        writer.finish(new DispatchContext(source.getCollectionName(), read.size()));
        writer.close();
        // The unmasked documents are kept for field names, while the masked copies in the buffer
        // are what is shown.
        preview = read;
        List<Document> shown = new ArrayList<>();
        for (Object masked : buffer.getDocuments()) {
            Document document = DocumentConverter.convert((t3.utils.document.DocumentNode) masked);
            if (previewColumns != null) {
                // retainAll on the key set removes every other field from the shown document.
                document.keySet().retainAll(previewColumns);
            }
            shown.add(document);
        }
        return shown;
    }
}
