/*
 * Builds an SWT tab that configures an import from a SQL table into a target collection. The tab
 * has a task header, then a vertical split pane: the top pane holds source, target, SQL option,
 * field mapping and data masking sections, and the bottom pane holds an output preview. All
 * settings live in one ImportUnit, the first unit of an ImportJob. Widget callbacks write into
 * that unit and call markModified, and buildJob copies the unit back into the job for saving,
 * running or registering with TabManager. Schema reads run on a two-thread executor and a request
 * counter drops stale results; masking preview scans run as separate SchemaReadJob tasks.
 * createSnapshot and the SavedState constructor persist and restore the unit, task identity,
 * target and dirty flag, and a restored tab loads its source connection only once it is shown.
 */
package t3.utils.export.f.sqlimport;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.ComponentOperation;
import app.eldanex.gui.TabManager;
import app.eldanex.gui.TargetSelector;
import t3.eldanex.gui.datamasking.datamaskinggui.actions.MaskingEditorDialog;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingDocumentWriter;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingDocumentWriterBuilder;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SourceCollectionRef;
import app.schedule.ColumnScanner;
import t3.schedule.TaskDescriptor;
import app.schedule.TaskRepository;
import t3.schedule.ui.GridModel;
import t3.schedule.model.ItemType;
import t3.schedule.ui.LicenseGuard;
import t3.schedule.ui.Privilege;
import t3.schedule.ui.TaskPanelFactory;
import t3.schedule.ui.TaskSelector;
import t3.schedule.ui.TaskSelectorBuilder;
import t3.schedule.ui.UnsavedChangesDialog;
import t3.sqlnosql.JdbcSessions;
import jdbc.JdbcSession;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.FutureUtils;
import t3.utils.NamedThread;
import t3.utils.PageResult;
import t3.utils.TabEventHandler;
import t3.utils.TableListener;
import t3.utils.ToolBarHost;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionListener;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ConnectionRegistry;
import app.utils.connman.SqlOperation;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.SplitPane;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.ConnectedTabBase;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.TabHolder;
import t3.utils.document.ArrayMatchMode;
import t3.utils.export.ExportDescribable;
import t3.utils.export.ImportJob;
import t3.utils.export.InsertMode;
import t3.utils.export.endpoint.dialog.CollectionTargetDialog;
import t3.utils.export.incremental.ExportEndpoint;
import t3.utils.export.importer.ConnectionMessages;
import t3.utils.export.options.ErrorHandling;
import t3.utils.export.options.NullHandling;
import t3.utils.export.target.TargetCollectionDescriptor;
import t3.utils.export.units.ImportUnit;
import t3.utils.export.units.TableEntry;
import t3.utils.export.widgets.OutputPreview;
import t3.utils.export.widgets.SourceTableSelector;
import t3.utils.export.widgets.SqlConnectionSelector;
import t3.utils.editor.HighlightableEditor;
import t3.utils.gui.ChoiceCombo;
import t3.utils.gui.EditorActivation;
import t3.utils.gui.TabStateProvider;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.DataSourceNode;
import t3.utils.preview.sampling.jobs.SchemaListener;
import t3.utils.preview.sampling.jobs.SchemaReadJob;
import t3.utils.preview.sampling.requests.SchemaReadRequest;
import t3.utils.preview.sampling.results.ResultCollector;
import t3.utils.tabstate.Changed;
import t3.utils.state.TabParams;
import t3.utils.state.PropertyBag;

/**
 * The tab for SQL imports.  It imports data from a SQL database into a MongoDB collection.
 */
public final class SqlImportTab
        extends ConnectedTabBase
        implements GridModel,
                   Changed,
                   ToolBarHost,
                   PageResult,
                   TableListener,
                   TabEventHandler,
                   TabStateProvider
{
    private static final String TAB_NAME = "SqlImportTab";

    // ----- UI state -----
    /**
     * The sash form splitting the configuration and the preview pane.
     */
    protected SplitPane sashForm;
    /**
     * The tab adapter
     */
    private TabHolder tabWrapper;
    /**
     * Task header widget, created in setupTask. The move callback, the save and run handlers,
     * confirmDiscard and the snapshot methods all dereference it, so it must exist before any of
     * them runs.
     */
    private TaskSelector taskSelector;
    /**
     * True once a user-visible edit has happened since construction or the last save. It drives
     * the trailing "*" on the tab text, the task selector's dirty check and confirmDiscard.
     */
    private boolean unsavedChanges;

    /**
     * Upper pane of the split. showConfigPane maximizes it to hide the preview, and
     * setSqlConnection re-lays it out after the connection label changes.
     */
    private Composite configPane;

    /**
     * Grid holding the source connection and table rows; setSqlConnection re-lays it out when the
     * connection text changes width.
     */
    private Composite sourcePane;

    /**
     * The SQL connection selector
     */
    private SqlConnectionSelector sourceConnectionSelector;

    /**
     * The source table selector
     */
    private SourceTableSelector sourceTableSelector;

    /**
     * The schema of the source table with the field selection.
     */
    private AnalysisOptions tableSchema;

    /**
     * The single unit this tab edits. It is the first element of importJob's units, and buildJob
     * writes unit.getImportUnit() back into the job before each save or run.
     */
    final ImportUnit unit;
    /**
     * Two-thread pool whose threads are named through NamedThread; readSourceSchema submits JDBC
     * schema reads to it. The pool is shut down when the import table is disposed.
     */
    private final ListeningExecutorService executor;
    /**
     * Listener of the most recent masking scan; runDataMaskingJob cancels it before starting a new
     * scan so an older scan no longer feeds the progress panel.
     */
    private SchemaListener schemaListener;

    /**
     * Suppresses marking the tab as modified while it is being set up.
     */
    private boolean suppressDirty = false;

    /**
     * The preview of the import output.
     */
    OutputPreview outputPreview;

    /**
     * Job wrapper around unit; it holds the job id and the unit list that buildJob rewrites.
     */
    private ImportJob importJob;

    /**
     * Same as createFromTarget; both build a fresh single-unit job for the given target.
     */
    public static SqlImportTab create(Composite parent, DTabItem item, Connection3 target, String databaseName, String collectionName) {
        return createFromTarget(parent, item, target, databaseName, collectionName);
    }

    /**
     * Construction and initialize() are kept in separate steps so that initialize runs only on a
     * fully built tab, after the constructor has set up all widgets and fields.
     */
    public static SqlImportTab createFromTarget(Composite parent, DTabItem item, Connection3 target, String databaseName, String collectionName) {
        SqlImportTab tab = buildFromTarget(parent, item, target, databaseName, collectionName);
        tab.initialize();
        return tab;
    }

    /**
     * Opens an existing job, optionally tied to a saved task, and initializes it after
     * construction.
     */
    public static SqlImportTab createFromJob(Composite parent, DTabItem item, ImportJob job, TaskDescriptor task) {
        SqlImportTab tab = buildFromJob(parent, item, job, task);
        tab.initialize();
        return tab;
    }

    /**
     * Creates a new job with exactly one unit for a new import. Its only table entry points at the
     * given target and uses OVERWRITE_EXISTING.
     */
    private static SqlImportTab buildFromTarget(Composite parent, DTabItem item, Connection3 target, String databaseName, String collectionName) {
        // Create new jobConfig for the new tab
        ImportUnit unit = new ImportUnit();
        // With a null target, the entry gets a null connection id, and the constructor then skips
        // opening a target connection.
        unit.addEntry(new TableEntry(target != null ? target.getId() : null, databaseName, collectionName, InsertMode.OVERWRITE_EXISTING));

        // Create a job from the jobConfig
        ImportJob job = new ImportJob(Collections.singletonList(unit));

        // Set the tab text
        item.setText("SQL Import");
        // The task is null, so the task header starts without id or name; useJobTarget true makes
        // the constructor open the source and target right away.
        return new SqlImportTab(parent, item, job, null, true);
    }

    /**
     * Both source and target connections are opened by the constructor, because useJobTarget is
     * true.
     */
    private static SqlImportTab buildFromJob(Composite parent, DTabItem item, ImportJob job, TaskDescriptor task) {
        return new SqlImportTab(parent, item, job, task, true);
    }

    /**
     * Create a SQL import tab from a job or a target
     */
    private SqlImportTab(Composite parent, DTabItem item, ImportJob job, TaskDescriptor task, boolean useJobTarget) {
        // The third super argument is null; the target connection id is set later from the unit.
        super(parent, SWT.NONE, null);
        // While this flag is true, markModified still refreshes the text but leaves unsavedChanges
        // and the "*" alone, so widget setup and connection loading do not count as edits.
        suppressDirty = true;  // Suppress notifications

        // Only the first unit of the job is used, so the job must contain at least one unit.
        importJob = job;
        unit = importJob.getUnits().get(0);
        // The base class tracks the target connection by id, taken from the unit before any widget
        // exists.
        setConnectionId(unit.getTargetConnectionId());

        // Create the tab wrapper
        tabWrapper = new TabHolder(item);
        // Keep the task selector attached if the tab is moved to another window
        item.addMoveCallback((fromItem, toItem) -> taskSelector.attachTo(toItem.getTabFolder().getShell()));

        // Schema reads go through this pool rather than the UI thread; the listening decorator
        // lets FutureUtils attach success and failure callbacks.
        executor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2,
                                                                                 NamedThread.threadFactory("SqlToMongoDocumentConverter")));
        // Setup UI
        setupTask(task);

        // Read source connection and the source table; a restored tab does this once shown
        if (useJobTarget)
            loadSourceConnection(false);

        // Select the target connection and the target collection
        UUID targetId = unit.getTargetConnectionId();
        // Opens the target asynchronously. The callback sets suppressDirty itself because it runs
        // after the constructor has already cleared the flag.
        if (useJobTarget && targetId != null) {
            // The last argument labels which connection this is ("target") for the base class.
            openConnection(targetId, c -> {
                suppressDirty = true;
                setTarget((Connection3) c, unit.getTargetDatabase(), unit.getTargetCollection());
                suppressDirty = false;
            }, "target");
        }

        // Fills the masking count label from any mapping already in the unit; this needs
        // maskingStatusLabel, which setupTask created.
        updateMaskingLabel(unit.getMaskingHolder().getMaskingUnit().getMapping());
        // Subscribes this tab to masking unit changes, which arrive through onChange.
        attachMaskingUnit(unit.getMaskingHolder().getMaskingUnit());

        // Clears any dirty state produced during setup, then re-enables dirty tracking for later
        // edits.
        unsavedChanges = false;
        suppressDirty = false;
    }

    /**
     * Restores a tab from a snapshot. It passes useJobTarget false so the delegated constructor
     * opens neither connection, and the task is looked up in TaskRepository by the saved id and
     * name.
     */
    SqlImportTab(SavedState savedState, TabParams params) {
        this(
            (Composite) params.get("parent"),
            (DTabItem) params.get("tabItem"),
            new ImportJob(
                Collections.singletonList(ImportUnit.fromMap((Map<String, Object>) savedState.get("importUnit")))
            ),
            (TaskDescriptor) TaskRepository.getInstance().findTask((UUID) savedState.get("taskId"),
                                                        (String) savedState.get("taskName")),
            false
        );

        // Restore Import Job config
        if (savedState.get("importJobId") != null)
            importJob.setJobId((UUID) savedState.get("importJobId"));
        else
            importJob.setJobId(UUID.randomUUID());

        // The target is reconnected later through the base class with the saved data, and dirty
        // tracking is suppressed while it is applied.
        restoreConnectionLater(savedState, t -> {
            suppressDirty = true;
            setTarget((Connection3) t, unit.getTargetDatabase(), unit.getTargetCollection());
            suppressDirty = false;
        }, "target");

        // Reapplies the saved dirty flag after the constructor cleared it, so a tab saved with
        // pending edits comes back flagged; it expects the Boolean written by saveUnsavedChanges.
        restoreUnsavedChanges(savedState);
        restoreMaskingState();
        // Registers with TabManager using the current job without resetting its id (replaceId
        // false).
        TabManager.getInstance().registerTab(this, buildJob(taskSelector.getTaskName(), false));

        // The source connection is opened only when the tab first becomes visible, and with
        // dialogs suppressed so restoring many tabs does not pop up one error per inactive
        // connection.
        deferUntilShown(() -> loadSourceConnection(true));
    }

    /**
     * This tab type does not allow multiple instances, therefore this method returns false.
     */
    @Override
    public boolean allowsDuplicate() {
        // TabManager is told not to open a second tab of this type.
        return false;
    }

    /**
     * Reconnects the unit's source SQL connection. It returns quietly when no source is recorded.
     * When the registry reports the connection inactive, it shows an error unless
     * suppressErrorDialog is set and stops; otherwise it opens the session asynchronously.
     */
    private void loadSourceConnection(boolean suppressErrorDialog) {
        AppWindow app = AppWindow.getInstance();
        UUID connectionId = unit.getSourceConnectionId();

        // A new import has no source yet, so there is nothing to load.
        if (connectionId == null)
            return;

        // Check if the source connection is active and show a warning if it is not.
        if (!ConnectionRegistry.getInstance().isActive(connectionId)) {
            // The constructor path passes false and shows this dialog; the deferred restore path
            // passes true and stays silent.
            if (!suppressErrorDialog)
                MessageDialogs.showError(app.getShell(),
                                         ConnectionMessages.connectTitle("source SQL"),
                                         ConnectionMessages.connectMessage("source SQL"));
            // Without an active connection no session is opened and the source selector keeps its
            // cleared state.
            return;
        }

        // Connect asynchronously and set the connection if the tab is alive
        app.openSqlConnection(
                connectionId,
                c -> WidgetUtils.runIfAlive(
                        SqlImportTab.this,
                        () -> {
                            // setSqlConnection calls markModified, so the flag keeps reconnecting
                            // from counting as an edit.
                            suppressDirty = true;
                            setSqlConnection((JdbcSession) c);

                            // Read source schema if the source table is defined
                            if (unit.getSourceTable() != null) {
                                // resetMasking is false, so an existing masking mapping survives
                                // reconnection; only a user table change clears it.
                                readSourceSchema(false);
                            }
                            suppressDirty = false;
                        }
                ),
            ex -> WidgetUtils.runIfAlive(
                    SqlImportTab.this,
                    () -> MessageDialogs.showError(
                            app.getShell(),
                            ConnectionMessages.readTitle("source SQL"),
                            ConnectionMessages.readMessage("source SQL")            )
                )
        );
    }

    // ===== Dirty state management =====

    private TaskDescriptor buildJob(String name, boolean replaceId) {
        // The job's unit list is replaced by a fresh single-element list from unit.getImportUnit()
        // so a saved or run job reflects the current screen. When replaceId is true,
        // importJob.reset() runs before building the descriptor, and the descriptor receives
        // importJob.copy() rather than the live job.
        importJob.setUnits(Collections.singletonList(unit.getImportUnit()));

        if (replaceId)
            importJob.reset();

        return new TaskDescriptor(name, importJob.copy());
    }

    /**
     * Change notifications from child widgets route into the same dirty handling as direct edits.
     */
    @Override
    public void onChanged() {
        markModified();
    }

    /**
     * Marks the tab modified in the base class, then adds a "*" to the tab title on the first edit
     * while suppressDirty is false. Example: "Orders import" becomes "Orders import*"; later edits
     * leave it alone because unsavedChanges is already true, and the endsWith check stops a second
     * star if the title already has one. refreshText runs even when suppressed.
     */
    public final void markModified() {
        super.markModified();
        // Late async callbacks can reach here after disposal, and tabWrapper's tab must not be
        // touched then.
        if (isDisposed())
            return;

        // Add star to tab name if this is a new change
        if (!unsavedChanges && !suppressDirty) {
            unsavedChanges = true;
            DTabItem tab = tabWrapper.getTab(); // Get the actual tab from the adapter
            String tabName = tab.getText();
            if (!tabName.endsWith("*")) tab.setText(tabName + "*");
        }

        refreshText();
    }

    /**
     * Builds all widgets in a fixed order: header, split pane, source, target, SQL options, import
     * table (creates fieldViewer), masking (creates maskingStatusLabel), output preview, preview
     * bar. Later steps and the constructor depend on fields created by earlier steps, so
     * reordering can cause null dereferences.
     */
    private void setupTask(TaskDescriptor task) {

        // Create layout and layout data for this tab
        setLayout(LayoutBuilder.create().build());
        // The tab fills its parent in both directions.
        setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        // Build task panel
        UUID taskId = task != null ? task.getId() : null;
        // A null task gives a task header with no id, name or parent.
        String taskName = task != null ? task.getName() : null;
        UUID relatedId = task != null ? task.getRelatedId() : null;

        // Configures the task header. Items are described from the unit and the current
        // targetNode, saving goes through buildJob, and running works on a copy of the on-screen
        // job.
        taskSelector = new TaskSelectorBuilder()
                .withId(taskId).withName(taskName).withParent(relatedId).withType(ItemType.SQL_IMPORT)
                .withItems(() -> unit.describeItems(targetNode).stream().map(item -> item.description).collect(Collectors.toList()))
                .withShell(getShell())
                .withSaver(this::buildJob)
                .onSaved(defn -> {
                    // After a successful save the title becomes the task name, which drops any
                    // "*", and the tab is re-registered under the saved definition.
                    DTabItem localTab = tabWrapper.getTab();
                    if (!localTab.isDisposed()) localTab.setText(defn.getName());
                    // Clearing the flag here is what lets confirmDiscard accept a close after the
                    // user chose to save in the unsaved-changes dialog.
                    unsavedChanges = false;
                    TabManager.getInstance().registerTab(this, defn);
                    refreshText();
                })
                .onRun(() -> {
                    // verify permissions to run tasks
                    if (!LicenseGuard.checkPermission(
                            getShell(),
                            1,
                            Privilege.JOB_EXECUTION)
                    ) return;
                    // Both the privilege check and the SQL_IMPORT feature check must pass; either
                    // failure ends the run without building a job.
                    if (!AppInfo.checkFeature(getShell(), Feature.SQL_IMPORT)) return;

                    // Run what is on the screen, without saving it first.
                    ImportJob job = buildJob(taskSelector.getTaskName(), false).copy();

                    // ColumnScanner processes the job's units before the main window runs it, on
                    // the copy rather than the tab's own job.
                    ColumnScanner.scanColumns(getShell(), job.getUnits());

                    // Hand the job over to the main window
                    AppWindow.getInstance().runJob(job, false);
                })
                .withDirtyCheck(() -> unsavedChanges)
                .onClose(this::close)
                .attachTo(tabWrapper)
                .build();

        // Create the header panel
        Composite headerPane = new Composite(this, SWT.NONE);
        // The header takes full width but only its natural height.
        headerPane.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // Spacing of 8 and 5 between header cells.
        headerPane.setLayout(LayoutBuilder.create().spacing(8, 5).build());

        // Create the task panel in the header
        new TaskPanelFactory().createPanel().attach(headerPane, 0, taskSelector);

        // Create the sash form so we have 2 panes; config and preview
        WidgetUtils.addSeparator(this);
        // Vertical split with configuration on top and preview below; showConfigPane and
        // hideConfigPane toggle which pane is maximized.
        sashForm = new SplitPane(this, SWT.VERTICAL);
        // The split takes all remaining space.
        sashForm.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        // Configuration pane, part 1: Source and Target
        configPane = new Composite(sashForm, SWT.NONE);
        // Default grid layout for the stacked configuration sections.
        configPane.setLayout(LayoutBuilder.create().build());
        // The configuration pane fills its share of the split.
        configPane.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());

        // This is the pane that has source and target, in two sections side to side
        Composite sourceTargetPane = new Composite(configPane, SWT.NONE);
        // Two equal-role columns, source on the left and target on the right.
        sourceTargetPane.setLayout(LayoutBuilder.create().spacing(8, 8).columns(2).build());
        // The source and target row grabs width only.
        sourceTargetPane.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // Source must be created before setSqlConnection or loadSourceConnection touch sourcePane
        // or the selectors.
        createSourceSection(sourceTargetPane);
        // Creates targetSelector and targetProvider, which setTarget refreshes.
        createTargetSection(sourceTargetPane);

        // Configuration pane, part 2: SQL options
        WidgetUtils.addSeparator(configPane);
        // Combos here read their initial values from the unit's SQL options.
        createSqlOptionsSection(configPane);

        // Configuration pane, part 3: Import config
        WidgetUtils.addSeparator(configPane);
        // Creates fieldViewer and importTable, which the selection restore below and
        // readSourceSchema use.
        createImportOptionsTable(configPane);

        // Configuration pane, part 4: Data masking
        WidgetUtils.addSeparator(configPane);

        // Creates maskingStatusLabel before the constructor calls updateMaskingLabel.
        createMaskingSection(configPane);

        // The lower split pane.
        createOutputPreview(sashForm);

        // Created on the tab itself, below the split, so it stays visible while the config pane is
        // maximized.
        createPreviewBar(this);

        // Minimize preview pane
        showConfigPane();

        // Restore the previously selected fields
        if (unit.getSelectedFields() != null)
            fieldViewer.setInput(FieldListFactory.fromFields(unit.getSelectedFields()));

        // Read the source schema if we have a SQL connection and the source location is complete
        if (sqlConnection != null
                && !(Strings.isNullOrEmpty(unit.getSourceDatabase()) && Strings.isNullOrEmpty(unit.getSourceCollection()))
                && !Strings.isNullOrEmpty(unit.getSourceTable())) {
            // This runs only with a connection, a source table and at least one of source database
            // or source collection set, which matches the asserts in readSourceSchema.
            readSourceSchema(false);
        }

        // 70/30 split used whenever neither pane is maximized, that is after hideConfigPane.
        sashForm.setWeights(new int[]{70, 30});
    }

    /**
     * Maximizes the configuration pane, which hides the preview, and shows the preview bar below
     * it. A heightHint of -1 is SWT.DEFAULT, so the bar takes its natural height. The cast assumes
     * the bar's layout data is GridData, as LayoutDataBuilder produces.
     */
    protected void showConfigPane() {
        // Show only the configuration pane
        sashForm.setMaximizedControl(configPane);

        // Show the bar that controls this
        ((GridData) previewBar.getLayoutData()).heightHint = -1;
        // Visibility alone would still reserve the bar's space; the heightHint change above
        // controls its size in the layout.
        previewBar.setVisible(true);
        // Re-laying out all descendants applies the new hints immediately.
        layout(true, true);
    }

    /**
     * Un-maximizes the split so both panes show at the 70/30 weights, and collapses the preview
     * bar.
     */
    protected void hideConfigPane() {
        sashForm.setMaximizedControl(null);

        // Hide the bar that controls this
        ((GridData) previewBar.getLayoutData()).heightHint = 0;
        // heightHint 0 together with invisibility stops the hidden bar from taking room in the
        // grid.
        previewBar.setVisible(false);
        // Changes to the hints take effect only after this layout pass.
        layout(true, true);
    }

    /**
     * Bar with an "Output preview" label and a collapse button. The bar, its inner pane and the
     * label each get a mouse listener bound to this tab, and the button gets CollapseListener.
     */
    private void createPreviewBar(Composite parent) {

        // Field assignment; showConfigPane reads previewBar right after setupTask calls this
        // method.
        previewBar = new Composite(parent, SWT.NONE);
        // Margins 8, 8, 0, 8 around the bar.
        previewBar.setLayout(
                LayoutBuilder.create().margins(8, 8, 0, 8).build()
        );
        // The bar spans the width and centers vertically.
        previewBar.setLayoutData(
                LayoutDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());

        // Listener on the outer bar; the label and inner pane get their own listeners below.
        previewBar.addMouseListener(new PreviewBarMouseListener(this));

        // Add the link back
        Composite controlPane = new Composite(previewBar, SWT.BORDER);
        // Two columns: label, then toolbar.
        controlPane.setLayout(LayoutBuilder.create().columns(2).build());
        // The inner pane fills the bar's width.
        controlPane.setLayoutData(
                LayoutDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build()
        );
        // Listener on the bordered inner pane.
        controlPane.addMouseListener(new HeaderMouseListener(this));

        // Add label for the preview
        Label previewText = new Label(controlPane, SWT.NONE);
        // Header text shown while the preview is collapsed.
        previewText.setText("Output preview");
        // The label is centered and takes the spare width, which pushes the toolbar to the right.
        previewText.setLayoutData(
                LayoutDataBuilder.create().align(SWT.CENTER, SWT.CENTER).grab(true, false).build()
        );
        // Label clicks have their own listener.
        previewText.addMouseListener(new LabelMouseListener(this));

        // Add the "collapse" toolbar
        ToolBar expandTb = (ToolBar) WidgetFactory.TOOLBAR.create(controlPane);
        // Push button in the bar's toolbar.
        ToolItem expandTi = new ToolItem(expandTb, SWT.PUSH);
        // CollapseUp icon.
        expandTi.setImage(IconLoader.load(IconName.CollapseUp));
        // CollapseListener receives this tab as its context.
        expandTi.addSelectionListener(new CollapseListener(this));
    }

    /**
     * Adds a bold heading, a status label for the masked field count and a toolbar button that
     * opens the masking editor.
     */
    private void createMaskingSection(Composite parent) {
        // Section container.
        Composite pane = new Composite(parent, SWT.NONE);
        // Grabs width only.
        pane.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // Spacing of 8 by 8.
        pane.setLayout(LayoutBuilder.create().spacing(8, 8).build());

        // Bold heading for the section.
        final Label lblDataMasking = new Label(pane, SWT.NONE);
        // The heading keeps its natural size.
        lblDataMasking.setLayoutData(LayoutDataBuilder.create().grab(false, false).build());
        // Heading text.
        lblDataMasking.setText("Data masking");
        // Bold version of the JFace default font.
        lblDataMasking.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

        // Holds the status label and the toolbar.
        Composite maskPane = new Composite(pane, SWT.NONE);
        // fillDefaults gives no margins.
        maskPane.setLayout(LayoutBuilder.fillDefaults().build());
        // The holder grabs width.
        maskPane.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

        // updateMaskingLabel later overwrites this label through ColumnScanner when the scanner is
        // enabled.
        maskingStatusLabel = new Label(maskPane, SWT.NONE);
        // The label grabs width.
        maskingStatusLabel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // Initial text, shown until ColumnScanner sets a count.
        maskingStatusLabel.setText("There are currently no masked fields");

        // Toolbar holding the editor button.
        ToolBar masking = (ToolBar) WidgetFactory.TOOLBAR.create(maskPane);
        // Spacing 0, margins 10 and 5.
        masking.setLayout(LayoutBuilder.create().spacing(0, 0).margins(10, 5).build());
        // The toolbar grabs width.
        masking.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // MaskingToolItem receives this tab and the section pane as well as the toolbar.
        ToolItem maskingTi = new MaskingToolItem(this, masking, SWT.PUSH, pane);
        // DataMasking icon.
        maskingTi.setImage(IconLoader.load(IconName.DataMasking));
        // Button caption.
        maskingTi.setText("Open field masking editor");
        // MaskingSelectionListener receives this tab as its context.
        maskingTi.addSelectionListener(new MaskingSelectionListener(this));
        // The button is enabled regardless of connection state.
        maskingTi.setEnabled(true);
    }

    /**
     * Opens the field masking editor on the unit's masking data. When no mapping exists yet, a
     * masking scan is started first. That scan runs asynchronously, so the dialog opens without
     * waiting for it, and the stored maskingDialog is the one later scans consult.
     */
    final void openMaskingEditor() {
        DataMaskingUnit u = unit.getMaskingHolder().getMaskingUnit();
        // Without a masking unit there is nothing to edit, so only a warning is logged.
        if (u == null) {
            Logger.warn("data masking unit is null");
            return;
        }

        // If the mapping is not set, we do a preliminary scan.
        if (u.getMapping() == null) runDataMaskingJob();

        // The dialog is kept in a field so runDataMaskingJob can route scan results into its
        // editor.
        maskingDialog = new MaskingEditorDialog(getShell(), u);
        // Opens the masking editor dialog.
        maskingDialog.open();
    }

    /**
     * Shows the masked field count only when ColumnScanner is enabled; a null mapping shows 0.
     */
    private void updateMaskingLabel(SourceCollectionRef sourceCollection) {
        // When the scanner is disabled the label keeps its previous text.
        if (ColumnScanner.isEnabled())
            ColumnScanner.setCount(maskingStatusLabel,
                                   sourceCollection == null ? 0 : sourceCollection.getMaskedFieldCount());
    }

    /**
     * The field cache.
     */
    final Map fieldCache = new HashMap();

    /**
     * Rebuilds the selected fields from the table schema and refreshes the masking preview.
     */
    final void applyFieldSelection() {
        // Rebuild field selection from the table schema.
        List<FieldMapper> fm;
        // With no schema loaded, the selection becomes an empty list rather than null;
        // setSourceLocation and resetSourceSelection use null to mean cleared.
        if (tableSchema == null)
            fm = Collections.emptyList();
        else
            fm = tableSchema.getRows().stream()
                    .filter(FieldRow::isSelectable)
                    .map(rr -> new FieldMapper(this, rr))
                    .collect(Collectors.toList());
        // Only rows for which isSelectable is true are kept, each wrapped in a FieldMapper bound
        // to this tab.
        unit.setSelectedFields(fm);

        // A new selection changes the preview, so the masking scan is rerun, but only when a
        // source session exists.
        if (sqlConnection != null) {
            runDataMaskingJob();
        }
    }

    /**
     * Starts a background scan of the source table with the current field selection and SQL
     * options. The scan feeds a ResultCollector through a masking writer, and progress goes to a
     * ProgressPanel. If a masking dialog exists and its result Optional holds an editor, that
     * editor becomes the writer's sink; otherwise the writer only keeps the session.
     */
    private void runDataMaskingJob() {
        // Cancel previous schema read as the request is no longer valid
        if (schemaListener != null) schemaListener.cancel();

        // Read schema
        SchemaReadRequest req = new SchemaReadRequest(sqlConnection,
                                                      unit.getSourceDatabase(),
                                                      unit.getSourceCollection(),
                                                      unit.getSourceTable(),
                                                      unit.getSelectedFields(),
                                                      unit.getSqlOptions(),
                                                      10);

        // Create a collector and a job
        ResultCollector collector = new ResultCollector();
        // The masking unit supplies the mapping and the session the writer uses.
        DataMaskingUnit dm = unit.getMaskingHolder().getMaskingUnit();
        SourceCollectionRef src = dm.getMapping();
        // Defaults to an empty list, so the writer receives no masked fields unless the scanner is
        // enabled and a mapping exists.
        List entries = new ArrayList<>();
        // The entries are only needed when the Column Scanner is enabled and a mapping exists.
        if (ColumnScanner.isEnabled() && src != null) entries = src.getMaskedFields();
        // The writer gets the collector, the masked entries and the masking session.
        MaskingDocumentWriterBuilder builder = MaskingDocumentWriterBuilder.create(collector, entries,
                dm.getSession());
        // A dialog that was opened earlier stays referenced after it closes, so this branch
        // depends only on whether the editor was ever opened.
        if (maskingDialog != null) {
            ((Optional<HighlightableEditor>) maskingDialog.getMaskingResult()).ifPresentOrElse(builder::withSink, builder::withKeepSession);
        } else {
            // With no dialog, results are not routed to an editor.
            builder.withKeepSession();
        }
        // Builds the writer that receives the scan's rows.
        MaskingDocumentWriter recipient = builder.build();
        // The job pairs the read request with the writer.
        SchemaReadJob job = new SchemaReadJob(req, recipient);

        // The listener will connect GUI and the job together.
        schemaListener = new SchemaListener(new ProgressPanel(this, collector));
        // The listener is attached before the job starts, so early progress events are not missed.
        job.addListener(schemaListener);

        // Execute the job in the background
        CompletableFuture.runAsync(job);
    }

    /**
     * Creates the source section of the UI.
     */
    private void createSourceSection(Composite sashForm) {

        // Configuration pane, part 1: Source database and table
        sourcePane = new Composite(sashForm, SWT.NONE);
        // The source pane grabs width only.
        sourcePane.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // Two columns: label, then control.
        sourcePane.setLayout(LayoutBuilder.create().columns(2).build());

        // Bold heading spanning both columns.
        final Label lblImportSource = new Label(sourcePane, SWT.NONE);
        // Bold version of the JFace default font.
        lblImportSource.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        // Spans two columns.
        lblImportSource.setLayoutData(LayoutDataBuilder.create().grab(true, false).span(2, 1).build());
        // Heading text.
        lblImportSource.setText("SQL Source");

        // 1st row of the grid
        Label lblSourceSqlConnection = new Label(sourcePane, SWT.NONE);
        // Label for the connection row.
        lblSourceSqlConnection.setText("Source SQL connection:");
        // Left-aligned and vertically centered.
        lblSourceSqlConnection.setLayoutData(LayoutDataBuilder.create().align(SWT.BEGINNING, SWT.CENTER).build());

        // Add the SQL selection control
        sourceConnectionSelector = new SqlConnectionSelector(sourcePane,
                                                             new SourceConnectionListener(this));
        // The selector grabs space and is vertically centered.
        sourceConnectionSelector.setLayoutData(LayoutDataBuilder.create()
                .grab(true, true).align(SWT.BEGINNING, SWT.CENTER).build());
        // Shows the current session's settings if one exists; during construction none is set yet,
        // so the selector starts cleared.
        if (sqlConnection != null) {
            sourceConnectionSelector.setConnection(sqlConnection.getSettings());
        } else {
            // Clears the connection selector.
            sourceConnectionSelector.clear();
        }

        // 2nd row of the grid
        Label lblSourceableTable = new Label(sourcePane, SWT.NONE);
        // Label for the table row.
        lblSourceableTable.setText("Source Table:");
        // Left-aligned and vertically centered.
        lblSourceableTable.setLayoutData(LayoutDataBuilder.create().align(SWT.BEGINNING, SWT.CENTER).build());

        // The table selector
        sourceTableSelector = new SourceTableSelector(sourcePane,
                                                      new SourceTableListener(this));
    }

    /**
     * Sets the source table and/or database
     */
    final void setSourceLocation(String db, String coll, String table) {
        // Records the previous table name so the field selection can be compared against it.
        String old = unit.getSourceTable();
        // Stores the source database.
        unit.setSourceDatabase(db);
        // Stores the source collection.
        unit.setSourceCollection(coll);
        // Stores the source table.
        unit.setSourceTable(table);

        // If we have selected fields from a previous table,
        // we clear the field selection when the table is changed
        if (!Objects.equals(old, table))
            unit.setSelectedFields(null);

        // reloadSourceSchema passes resetMasking true, so picking a location also clears the
        // masking mapping once the schema arrives. Example: re-picking "orders" when "orders" is
        // already set keeps the checked fields, while switching to "customers" drops them
        // (Objects.equals also covers null names).
        reloadSourceSchema();
    }

    /**
     * Clears the whole source location, the field table and the preview, and counts this as an
     * edit.
     */
    final void resetSourceSelection() {
        // Clears the source database.
        unit.setSourceDatabase(null);
        // Clears the source collection.
        unit.setSourceCollection(null);
        // Clears the source table.
        unit.setSourceTable(null);
        // null means no selection; readSourceSchema then builds the schema without prior choices.
        unit.setSelectedFields(null);
        // Clears the table selector.
        sourceTableSelector.clear();
        // Empties the field table.
        fieldViewer.setInput(null);
        // Empties the output preview.
        outputPreview.clear();
        // Unlike connection loading, this reset is a real edit and can set the "*".
        markModified();
        // Refreshes the tab text.
        refreshText();
    }

    /**
     * Reload the SQL tree based on the sql connection and selection.
     */
    private void reloadSourceSchema() {
        // We execute this asynchronously
        readSourceSchema(true);
    }

    /**
     * This counter discards the results of outdated schema requests
     * when events happen in rapid succession.
     */
    private final AtomicInteger requestCounter = new AtomicInteger(0);

    /**
     * Reads the source table's schema on the executor and fills the field table. Each call takes a
     * new counter value; a callback acts only if the counter still holds its value. Example: two
     * quick calls get 1 and 2, and when the first read finishes the counter is 2, so its result is
     * dropped.
     */
    private void readSourceSchema(boolean resetMasking) {
        // We expect the source location to be fully specified
        assert !(Strings.isNullOrEmpty(unit.getSourceDatabase()) &&
                Strings.isNullOrEmpty(unit.getSourceCollection()));
        // The asserts only run with assertions enabled; otherwise an incomplete location goes
        // straight to JdbcSessions.open.
        assert !Strings.isNullOrEmpty(unit.getSourceTable());
        // If the form is disposed, we abort the process.
        if (sourceTableSelector.isDisposed())return;

        // Update source info message
        sourceTableSelector.setLocation(unit.getSourceDatabase(),
                unit.getSourceCollection(),
                unit.getSourceTable());

        // Clear the field viewer
        fieldViewer.setInput(null);

        // Create new request instance to atomically check if a request is valid
        int request = requestCounter.incrementAndGet();

        // Read schema asynchronously and update the field viewer on completion
        FutureUtils.addCallback(
            executor.submit(
                () -> JdbcSessions.open(sqlConnection,
                        unit.getSourceDatabase(), unit.getSourceCollection(), unit.getSourceTable()).readSchema()),
            c -> {
                // skip old requests
                if (requestCounter.get() != request) return;

                // The update runs only while the import table is alive, so results arriving after
                // disposal are ignored.
                WidgetUtils.runIfAlive(
                        getImportTable(),
                        () -> {
                            // Build the field table from the schema
                            if (unit.getSelectedFields() == null)
                                tableSchema = AnalysisOptions.forResult(c);
                            else
                                tableSchema = AnalysisOptions.forResult(
                                    c, unit.getSelectedFields());

                            // With a saved selection, forResult merges it with the schema so
                            // earlier field choices survive a reload.
                            fieldViewer.setInput(tableSchema);
                            // Copies the new schema's selection into the unit and, with a session,
                            // restarts the masking scan.
                            applyFieldSelection();
                            // The mapping is cleared only after the new selection is applied, and
                            // only for user-driven reloads.
                            if (resetMasking) { unit.getMaskingHolder().getMaskingUnit().clearMapping(); }
                            // Refreshes the tab text.
                            refreshText();
                        }
                );
            },
            e -> {
                // skip old requests
                if (requestCounter.get() != request) return;

                // An interrupted or cancelled read is not reported as an error.
                if ((e instanceof CancellationException) || (e instanceof InterruptedException))  {
                    // Cancelled or interrupted reads leave the field table as it is and show no
                    // dialog.
                    return;
                }
                // This guard is likewise tied to the import table.
                WidgetUtils.runIfAlive(
                        getImportTable(),
                        () -> {
                            // Failed reads leave the field table empty before the error dialog
                            // shows.
                            fieldViewer.setInput(null);
                            // Shows the exception in an error dialog.
                            MessageDialogs.showError(
                                getShell(),
                                "SQL Table Schema",
                                "Error reading schema",
                                e);
                        }
                );
            }
        );
    }

    /**
     * Takes the session the main window's controller holds for SQL_IMPORT, if any.
     */
    final void useSharedSqlConnection() {
        // Looks up the shared session.
        JdbcSession conn = AppWindow.getInstance()
                .getController().findSession(SqlOperation.SQL_IMPORT);
        // A null result leaves the current source untouched; otherwise setSqlConnection marks the
        // tab modified.
        if (conn != null) setSqlConnection(conn);
    }

    /**
     * Drops the source session and everything derived from it. resetSourceSelection then marks the
     * tab modified and clears the field table.
     */
    final void resetSourceConnection() {
        // Closes the current session.
        closeConnection();
        // Clears the connection selector.
        sourceConnectionSelector.clear();
        // The job no longer refers to a source connection.
        unit.setSourceConnectionId(null);
        // Clears the source location and fields.
        resetSourceSelection();
    }

    /**
     * Closes the SQL connection.
     */
    private void closeConnection() {
        // Close failures are logged and the field is cleared anyway, so the tab never holds a
        // session it tried to close.
        if (sqlConnection != null) {
            // Closes the session.
            try {
                // Closing can throw.
                sqlConnection.close();
            } catch (Exception e) {
                // Only logged.
                Logger.warn(e);
            }
            // Cleared even after a failed close.
            sqlConnection = null;
        }
    }

    /**
     * The source connection.
     */
    JdbcSession sqlConnection;

    /**
     * Installs a new source session. The old one is closed only if it is a different object, so
     * passing the current session again keeps it open. conn must not be null because its settings
     * are read right away.
     */
    private void setSqlConnection(JdbcSession conn) {
        // Same session: nothing to close.
        if (sqlConnection != conn)
            closeConnection();
        // Stores the session.
        sqlConnection = conn;
        // The unit keeps only the connection id; the session object stays in this tab.
        unit.setSourceConnectionId(conn.getSettings().getId());
        // Updates the connection selector.
        sourceConnectionSelector.setConnection(conn.getSettings());
        // Re-lays out the source pane because the selector text may have changed size.
        sourcePane.layout(true, true);
        // Re-lays out the whole configuration pane as well.
        configPane.layout(true, true);
        // Changing the connection marks the job as modified.
        markModified();
    }

    /**
     * Creates the target section of the UI.
     */
    private void createTargetSection(Composite sashForm) {
        // Configuration pane, part 1: Target collection
        Composite tp = new Composite(sashForm, SWT.NONE);
        // Default grid layout.
        tp.setLayout(LayoutBuilder.create().build());
        // The target pane grabs width only.
        tp.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

        // First row of the grid: header
        Label lbl = new Label(tp, SWT.NONE);
        // Heading layout.
        lbl.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // Heading text.
        lbl.setText("Target Collection");
        // Bold version of the JFace default font.
        lbl.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

        // Provider that targetSelector.refresh reads to describe the target.
        targetProvider = new TargetProvider(this);

        // Second row: Target selector
        targetSelector = new TargetSelector(tp,
                targetNode != null && ConnectionManager.getInstance().find(targetNode.getId()) != null
                    ? ComponentOperation.CHANGE_TARGET
                    : ComponentOperation.SELECT_TARGET,
                () -> {
                    // Formatter
                    String collection = unit.getTargetCollection();
                    String db = unit.getTargetDatabase();

                    // A label of the form "connection > database > collection" is shown only when
                    // all three parts are known; otherwise a placeholder is shown.
                    if (targetNode == null || db == null || collection == null)
                        return new StyledString("No target collection selected");
                    // Starts with the connection's display name.
                    StyledString ss = new StyledString(targetNode.getConfig().getDisplayName());
                    // Separator.
                    ss.append(" > ");
                    // Database label from Connection3.
                    ss.append(Connection3.databaseLabel(targetNode, db));
                    // Separator.
                    ss.append(" > ");
                    // Collection label from Connection3.
                    ss.append(Connection3.collectionLabel(targetNode, db, collection));
                    // Returns the formatted label.
                    return ss;
                },
                () -> {
                    // The selection changes here
                    UUID connectionId = targetNode == null ? null : targetNode.getId();
                    // The dialog starts from the current target, with a null connection id when no
                    // target node is set.
                    CollectionTargetDialog cad = new CollectionTargetDialog(getShell(), null,
                            new TargetCollectionDescriptor(
                                    connectionId,
                                    unit.getTargetDatabase(),
                                    unit.getTargetCollection()
                            ),
                            ExportEndpoint.TARGET);
                    // Dialog heading.
                    cad.setHeading("Import target");
                    // Cancel leaves the target unchanged.
                    if (cad.open() != Dialog.OK)
                        return;
                    // The chosen connection, database and collection.
                    TargetCollectionDescriptor ti = cad.getTargetDescriptor();

                    // The chosen connection is resolved through the main controller before being
                    // set as the target.
                    setTarget(AppWindow.getInstance().getController().getConnection(ti.getConnectionId(), false),
                            ti.getDatabase(), ti.getCollection());
                    // After a successful pick the selector offers "change" instead of "select".
                    targetSelector.setOperation(ComponentOperation.CHANGE_TARGET);
                },
                tree -> {
                    // We accept only SINGLE node drops
                    if (tree.size() != 1)
                        return;
                    // Drop of a single node.
                    DataSourceNode node = (DataSourceNode) tree.get(0);
                    // SQL Import requires a collection node as an import target
                    if (node instanceof CollectionNode) {
                        // Only collection nodes are accepted.
                        CollectionNode cn = (CollectionNode) node;
                        // Uses the node's own connection and database with the node name as the
                        // collection.
                        setTarget(cn.getConnection(), cn.getDatabaseName(), node.getName());
                    } else {
                        // Any other node type is rejected with a dialog and the target is left as
                        // it was.
                        MessageDialogs.showError(getShell(),
                                "Invalid Import Target",
                                "Selected target must be a collection node");
                    }
                }
        );
        // Shows the initial target text once the selector is built.
        WidgetUtils.runIfAlive(targetSelector, () -> targetSelector.refresh(targetProvider));
    }

    /**
     * Creates the second part of th UI - the SQL options.
     */
    private void createSqlOptionsSection(Composite parent) {
        // Three-column grid: left option block, spacer, right option block, then a row for
        // embedded documents.
        Composite settings = new Composite(parent, SWT.NONE);
        // Grabs width only.
        settings.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
        // Columns of unequal width.
        settings.setLayout(
                LayoutBuilder.create()
                        .columns(3).spacing(8, 8).equalWidth(false).build());

        // Bold heading across all three columns.
        Label lbl = new Label(settings, SWT.NONE);
        // Spans three columns.
        lbl.setLayoutData(LayoutDataBuilder.create().align(SWT.BEGINNING, SWT.FILL).span(3, 1).grab(true, false).build());
        // Heading text.
        lbl.setText("SQL Options");
        // Bold version of the JFace default font.
        lbl.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

        // First Row
        Composite sqlOptionLeft = new Composite(settings, SWT.NONE);
        // Each row of the left block is label, combo, hint icon.
        sqlOptionLeft.setLayout(LayoutBuilder.fillDefaults().columns(3).spacing(0, 0).build());

        // Grid Row
        Label insertMode = new Label(sqlOptionLeft, SWT.NONE);
        // Label for insertion mode.
        insertMode.setText("Insertion mode:");

        // The combo shows InsertMode values with their long descriptions.
        ChoiceCombo<InsertMode> insertModeCombo =
                ChoiceCombo.create(sqlOptionLeft,
                        InsertMode.class,
                        unit.getInsertMode(),
                        InsertMode::toLongDescription);
        // The combo keeps its natural size.
        insertModeCombo.setLayoutData(LayoutDataBuilder.create().grab(false, false).build());
        // The insert mode is written through the masking holder and, unlike the other options,
        // does not rerun applyFieldSelection.
        insertModeCombo.setOnChange(mode -> {
            // Writes the insert mode.
            unit.getMaskingHolder().setInsertMode(mode);
            // Counts as an edit.
            markModified();
        });

        // Invisible placeholder filling the third cell of the first row so the next row's label
        // starts a new row.
        final Label placeholderHint = addHint(sqlOptionLeft, "");
        // Hidden but still occupying its grid cell.
        placeholderHint.setVisible(false);

        // Second Row
        // Row title
        new Label(sqlOptionLeft, SWT.NONE).setText("SQL null values:");

        // Grid row
        // Choice control for SQL null handling
        ChoiceCombo<NullHandling> nullHandling =
                ChoiceCombo.create(sqlOptionLeft, NullHandling.class,
                        unit.getSqlOptions().getNullMode(),
                        NullHandling::getUserFriendlyDescription);
        // Natural size.
        nullHandling.setLayoutData(LayoutDataBuilder.create().grab(false, false).build());
        // Changing null handling reruns the masking scan through applyFieldSelection.
        nullHandling.setOnChange(mode -> {
            // Stores the null mode.
            unit.getSqlOptions().setNullMode(mode);
            // Reruns the scan when a session exists.
            applyFieldSelection();
            // Counts as an edit.
            markModified();
        });

        // Third row
        addHint(sqlOptionLeft, "How to handle SQL NULL values");
        // Middle column of the outer grid.
        WidgetUtils.addSpacer(settings);

        // First Row
        final Composite sqlOptionRight = new Composite(settings, SWT.NONE);
        // Label, combo, hint per row.
        sqlOptionRight.setLayout(LayoutBuilder.fillDefaults().columns(3).spacing(0, 0).build());

        // Grid Row
        Label errorHandling = new Label(sqlOptionRight, SWT.NONE);
        // Label for error handling.
        errorHandling.setText("On error:");

        // Error handling choices.
        ChoiceCombo<ErrorHandling> errorHandlingCombo =
                ChoiceCombo.create(sqlOptionRight, ErrorHandling.class,
                        unit.getSqlOptions().getErrorMode(),
                        ErrorHandling::getUserFriendlyDescription);
        // Natural size.
        errorHandlingCombo.setLayoutData(LayoutDataBuilder.create().grab(false, false).build());
        // Error mode change reruns the selection and the scan.
        errorHandlingCombo.setOnChange(mode -> {
            // Stores the error mode.
            unit.getSqlOptions().setErrorMode(mode);
            // Reapplies the selection.
            applyFieldSelection();
            // Counts as an edit.
            markModified();
        });

        // Hint for error handling.
        addHint(sqlOptionRight, "How to handle errors on data import");

        // Second Row
        final Label valueSpance = new Label(sqlOptionRight, SWT.NONE);
        // Label for array creation.
        valueSpance.setText("Array creation:");

        // Array mode choices.
        final ChoiceCombo<ArrayMatchMode> valueSpanceCombo =
                ChoiceCombo.create(sqlOptionRight, ArrayMatchMode.class,
                        unit.getSqlOptions().getArrayMode(),
                        ArrayMatchMode::getUserFriendlyDescription);
        // Natural size.
        valueSpanceCombo.setLayoutData(LayoutDataBuilder.create().grab(false, false).build());
        // Array mode change reruns the selection and the scan.
        valueSpanceCombo.setOnChange(mode -> {
            // Stores the array mode.
            unit.getSqlOptions().setArrayMode(mode);
            // Reapplies the selection.
            applyFieldSelection();
            // Counts as an edit.
            markModified();
        });
        // Help text comes from ArrayMatchMode.
        addHint(sqlOptionRight, ArrayMatchMode.getHelpText());

        // Third Row
        Composite embe = new Composite(settings, SWT.NONE);
        // Three columns of unequal width.
        embe.setLayout(LayoutBuilder.fillDefaults().spacing(0, 0).columns(3).equalWidth(false).build());
        // Natural size.
        embe.setLayoutData(LayoutDataBuilder.create().grab(false, false).build());

        // Checkbox for embedded document creation.
        final Button allowSubDocsBtn = new Button(embe, SWT.CHECK);
        allowSubDocsBtn.setLayoutData(LayoutDataBuilder.create().align(SWT.BEGINNING, SWT.TOP).build());
        allowSubDocsBtn.setLayoutData(LayoutDataBuilder.create().grab(false, false).span(2, 1).build());
        // Checkbox text.
        allowSubDocsBtn.setText("Enable embedded document creation");
        // Initial state from the unit's SQL options.
        allowSubDocsBtn.setSelection(unit.getSqlOptions().isEmbeddedDocs());
        // EmbeddedDocsListener receives the tab and the button.
        allowSubDocsBtn.addSelectionListener(new EmbeddedDocsListener(this, allowSubDocsBtn));
        // Assigns a widget id through WidgetUtils.
        WidgetUtils.setWidgetId(allowSubDocsBtn, "allowSubDocsBtn");

        // Hint with an example of dot-notation merging.
        addHint(embe, "Merge fields with names in the dot notation into embedded documents:\n\n"
                + "e.g. name.first, name.last --> name: {first: \"..\", last:\"..\"}");
    }

    /**
     * Info icon whose tooltip holds the text; it is returned so callers can hide it, as with the
     * placeholder.
     */
    private Label addHint(Composite parent, String text) {
        // Creates the hint label.
        Label hint = new Label(parent, SWT.NONE);
        // Info icon.
        hint.setImage(IconLoader.load(IconName.Info));
        // The text appears only as a tooltip.
        hint.setToolTipText(text);
        // Returns the label.
        return hint;
    }

    /**
     * The node that represents the database connection of the target collection.
     */
    Connection3 targetNode;

    /**
     * The database of the target collection.
     */
    private String targetDatabase;

    /**
     * The name of the target collection.
     */
    private String targetCollectionName;

    /**
     * Shows the target and handles picking and dropping targets.
     */
    private TargetSelector targetSelector;

    /**
     * Source of the description targetSelector.refresh shows.
     */
    private ExportDescribable targetProvider;

    /**
     * Kept in a final field so the same listener instance is added and removed; any event it
     * receives counts as a disconnect.
     */
    private final ConnectionListener connectionListener = s -> onTargetDisconnected();

    /**
     * Sets or changes the import target.
     */
    private void setTarget(Connection3 n, String db, String c) {
        // Detaches from the previous node first so it stops calling onTargetDisconnected for a
        // target no longer in use.
        unregisterTargetListener();

        // A null node leaves the unit's stored target connection id as it was, while database and
        // collection are still overwritten.
        if (n != null) {
            // Stores the target connection id.
            unit.getMaskingHolder().setTargetConnectionId(n.getId());
        }
        // Stores the target database.
        unit.getMaskingHolder().setTargetDatabase(db);
        // Stores the target collection.
        unit.getMaskingHolder().setTargetCollection(c);
        // Node used by the label formatter and snapshots.
        targetNode = n;
        // Used by save().
        targetDatabase = db;
        // Used by save().
        targetCollectionName = c;

        // Updates the base class connection.
        setConnection(n);
        // Listens to the new node.
        registerTargetListener();

        // Refreshes the selector text.
        WidgetUtils.runIfAlive(targetSelector, () -> targetSelector.refresh(targetProvider));
        // Refresh plus parent re-layout, since the label width may change.
        WidgetUtils.runIfAlive(targetSelector, () -> {
            // Refreshes the selector.
            targetSelector.refresh(targetProvider);
            targetSelector.getParent().layout();        });
        // Callers that load saved targets wrap this in suppressDirty so it does not add a "*".
        markModified();

        // Refreshes the tab text.
        refreshText();
        
        // The selector offers "select" until node, database and collection are all set.
        if (targetNode == null || db == null || c == null) {
            // Select mode.
            targetSelector.setOperation(ComponentOperation.SELECT_TARGET);
        } else {
            // Change mode.
            targetSelector.setOperation(ComponentOperation.CHANGE_TARGET);
        }
    }

    /**
     * No node, nothing to listen to.
     */
    private void registerTargetListener() {
        if (targetNode != null && connectionListener != null) targetNode.addListener(connectionListener);
    }

    /**
     * Mirror of registerTargetListener.
     */
    private void unregisterTargetListener() {
        if (targetNode != null && connectionListener != null) targetNode.removeListener(connectionListener);
    }

    /**
     * Called on a MongoDB disconnect event.
     */
    private void onTargetDisconnected() {
        // Forgets the disconnected target locally; the unit still holds its database and
        // collection, so a saved job keeps them.
        unregisterTargetListener();
        // save() returns early from now on because the node is null.
        targetNode = null;
        // Clears the database.
        targetDatabase = null;
        // Clears the collection name.
        targetCollectionName = null;
        // Shows the placeholder text.
        WidgetUtils.runIfAlive(targetSelector, () -> targetSelector.refresh(targetProvider));
    }

    /**
     * The field viewer lists the fields in the import job, and allows the user to
     * edit the field names and Mongo types.
     */
    CheckboxTableViewer fieldViewer;

    /**
     * The label indicating number of selected columns to be masked.
     */
    Label maskingStatusLabel;

    /**
     * Import options table.
     *
     * @param parent The container to add this to.
     */
    private void createImportOptionsTable(Composite parent) {
        // Section with a bold heading and a four-column field mapping table.
        Composite container = new Composite(parent, SWT.NONE);
        // Grabs space in both directions.
        container.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        // Spacing of 8 by 8.
        container.setLayout(
                LayoutBuilder.create().spacing(8, 8).build());

        // Heading label.
        Label lbl = new Label(container, SWT.NONE);
        // Heading text.
        lbl.setText("Import options");
        // Bold version of the JFace default font.
        lbl.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        // Heading fills its cell.
        lbl.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());

        // TableColumnLayout requires the table to be this pane's only child.
        Composite pane = new Composite(container, SWT.NONE);
        // Grabs space in both directions.
        pane.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        // Create the import table
        importTable = (Table) WidgetFactory.TABLE.create(pane);

        // Column for the SQL column name.
        final TableColumn sqlName = new TableColumn(importTable, SWT.NONE);
        // Header text.
        sqlName.setText("Column name");
        // Column for the SQL type.
        final TableColumn sqlType = new TableColumn(importTable, SWT.NONE);
        // Header text.
        sqlType.setText("SQL type");
        // Column for the output field name.
        final TableColumn mongoName = new TableColumn(importTable, SWT.NONE);
        // Header text.
        mongoName.setText("Field name");
        // Column for the output type.
        final TableColumn mongoType = new TableColumn(importTable, SWT.NONE);
        // Header text.
        mongoType.setText("Mongo type");

        // Weights out of a total of 90: each name column gets 30/90, a third of the width, and
        // each type column 15/90, a sixth.
        TableColumnLayout tcl = new TableColumnLayout();
        // Weight for the column name.
        tcl.setColumnData(sqlName, new ColumnWeightData(30));
        // Weight for the SQL type.
        tcl.setColumnData(sqlType, new ColumnWeightData(15));
        // Weight for the field name.
        tcl.setColumnData(mongoName, new ColumnWeightData(30));
        // Weight for the output type.
        tcl.setColumnData(mongoType, new ColumnWeightData(15));

        // Sql field to JSON mapping.
        fieldViewer = new CheckboxTableViewer(importTable);
        // Input comes from AnalysisOptions or FieldListFactory lists, or null when cleared.
        fieldViewer.setContentProvider(new FieldContentProvider());
        // Checked state comes from FieldStateProvider.
        fieldViewer.setCheckStateProvider(new FieldStateProvider(this));
        // Don't allow checking items that are not editable.
        fieldViewer.getTable().addListener(SWT.Selection, event -> {
            // Setting doit to false vetoes the SWT check toggle on rows whose isEditable is false.
            if (event.detail == SWT.CHECK && !((FieldRow) event.item.getData()).isEditable())
                event.doit = false;
        });
        // Elements must be FieldRow instances or this cast fails.
        fieldViewer.addCheckStateListener(event -> {
            // Revert the check state of fields that are not editable
            if (!((FieldRow) event.getElement()).isEditable())
                event.getCheckable().setChecked(event.getElement(), !event.getChecked());

            // Only FieldEntry rows record inclusion; the unit's selection is then rebuilt and the
            // tab marked modified.
            if (event.getElement() instanceof FieldEntry) {
                ((FieldEntry) event.getElement()).setIncluded(event.getChecked());
                // Reapplies the selection.
                applyFieldSelection();
                // Counts as an edit.
                markModified();
            }
        });
        // NO_RECREATE for column tooltips.
        ColumnViewerToolTipSupport.enableFor(fieldViewer, ToolTip.NO_RECREATE);

        // Create table columns and map them to fields.
        TableViewerColumn col = new TableViewerColumn(fieldViewer, sqlName);
        // Label provider for the column name.
        col.setLabelProvider(new ColumnNameLabelProvider());
        // Binds the SQL type column.
        col = new TableViewerColumn(fieldViewer, sqlType);
        // Label provider for the SQL type.
        col.setLabelProvider(new SqlTypeLabelProvider());
        // Binds the field name column.
        col = new TableViewerColumn(fieldViewer, mongoName);
        // Field name labels depend on the tab.
        col.setLabelProvider(new FieldNameLabelProvider(this));
        // Field names are editable.
        col.setEditingSupport(new FieldNameEditingSupport(this, fieldViewer));
        // Binds the output type column.
        col = new TableViewerColumn(fieldViewer, mongoType);
        // Label provider for the output type.
        col.setLabelProvider(new MongoTypeLabelProvider());
        // Output types are editable.
        col.setEditingSupport(new MongoTypeEditingSupport(this, fieldViewer));

        // The weights take effect only once this layout is on the table's parent.
        pane.setLayout(tcl);

        // Enable cell editor activation
        TableViewerEditor.create(fieldViewer,
                new EditorActivation(fieldViewer),
                ColumnViewerEditor.TABBING_VERTICAL | ColumnViewerEditor.TABBING_CYCLE_IN_ROW);

        // A toggled checkbox changes the field selection
        importTable.addListener(SWT.Selection, event -> {
            // Check toggles refresh the selection and tab text even without a FieldEntry.
            if (event.detail == SWT.CHECK) {
                // Reapplies the selection.
                applyFieldSelection();
                // Refreshes the tab text.
                refreshText();
            }
        });

        // Stops the schema-read pool with the table; already submitted reads still run, and their
        // callbacks stop at the disposed-widget checks.
        importTable.addDisposeListener(e -> executor.shutdown());
    }

    /**
     * Preview table.
     *
     * @param parent The container to add this to.
     */
    private void createOutputPreview(Composite parent) {
        // Lower split pane with its own header (label and expand button) above the OutputPreview.
        Composite expHolder = new Composite(parent, SWT.NONE);
        // Margins 8, 8, 0, 8.
        expHolder.setLayout(
                LayoutBuilder.create().margins(8, 8, 0, 8).build());
        // Fills the width.
        expHolder.setLayoutData(
                LayoutDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build()
        );

        // Bordered frame.
        final Composite pane = new Composite(expHolder, SWT.BORDER);
        // Grabs space in both directions.
        pane.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
        // Default layout.
        pane.setLayout(LayoutBuilder.create().build());

        // Create the expand link
        Composite expandBtn = new Composite(pane, SWT.NONE);
        // Header row: label and toolbar.
        expandBtn.setLayout(LayoutBuilder.create().columns(2).margins(0, 0, 0, 1).build());
        // The header fills the width.
        expandBtn.setLayoutData(LayoutDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());
        // Header clicks go to OutputHeaderMouseListener.
        expandBtn.addMouseListener(new OutputHeaderMouseListener(this));
        // Draws a border line on the header through WidgetUtils on every paint.
        expandBtn.addPaintListener(event -> WidgetUtils.drawBorder(event.gc, expandBtn, false, true, false, false));

        // Header label.
        final Label label = new Label(expandBtn, SWT.NONE);
        // Header text.
        label.setText("Output preview");
        // Centered, taking the spare width.
        label.setLayoutData(LayoutDataBuilder.create().align(SWT.CENTER, SWT.CENTER).grab(true, false).build());
        // Label clicks have their own listener.
        label.addMouseListener(new OutputLabelMouseListener(this));

        // Add the "expand" toolbar
        ToolBar expandTb = (ToolBar) WidgetFactory.TOOLBAR.create(expandBtn);
        // Push button.
        ToolItem expandTi = new ToolItem(expandTb, SWT.PUSH);
        // ExpandDown icon.
        expandTi.setImage(IconLoader.load(IconName.ExpandDown));
        // OutputExpandListener receives this tab.
        expandTi.addSelectionListener(new OutputExpandListener(this));

        // Create a composite container with the "paddedGrid" layout for the table
        final Composite container = new Composite(pane, SWT.NONE);
        // Default layout.
        container.setLayout(LayoutBuilder.create().build());
        // Grabs space in both directions.
        container.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

        // Preview widget; resetSourceSelection clears it.
        outputPreview = new OutputPreview(container, SWT.NONE);
        // The preview fills the container.
        outputPreview.setLayoutData(
                LayoutDataBuilder.create().grab(true, true).build()
        );
    }

    /**
     * Called by the masking unit this tab registered with. The dirty mark and label update go
     * through asyncExec, while the new masking scan starts right away on the caller's thread.
     */
    @Override
    public void onChange(Object params) {
        // asyncExec queues the widget work for the UI thread.
        WidgetUtils.asyncExec(() -> {
            markModified();
            updateMaskingLabel(unit.getMaskingHolder().getMaskingUnit().getMapping());
        });

        // Starts a fresh scan with the changed masking setup.
        runDataMaskingJob();

    }

    /**
     * The listener is removed when the tab is disposed, so the masking unit stops calling onChange
     * on a dead tab.
     */
    private void attachMaskingUnit(DataMaskingUnit masking) {
        // Adds this tab as a listener.
        masking.addListener(this);
        // Removes it on dispose.
        addDisposeListener(e -> masking.removeListener(this));
    }

    // ===== Getters =====

    @Override
    public TaskSelector getTaskSelector() {
        // Returns the task header.
        return taskSelector;
    }

    /**
     * The import config table.
     */
    private Table importTable;

    /**
     * Last masking editor opened, kept after it closes and consulted by runDataMaskingJob.
     */
    private MaskingEditorDialog maskingDialog;

    /**
     * Bar shown while the configuration pane is maximized.
     */
    private Composite previewBar;

    /**
     * Returns the import table
     *
     * @return The import table
     */
    private Table getImportTable() {
        // Returns the import table.
        return importTable;
    }

    /**
     * Closes the session on a separate thread so a slow JDBC close does not block the UI, and
     * detaches the target listener before the base class disposes the widgets.
     */
    @Override
    public void dispose() {
        // Close the connection on another thread.
        new Thread(this::closeConnection).start();

        // Detaches the target listener.
        unregisterTargetListener();

        // Call super dispose
        super.dispose();
    }

    /**
     * Returns true when nothing is unsaved. Otherwise it shows the unsaved-changes dialog: OK
     * allows discarding, and any other result allows it only if unsavedChanges has since become
     * false, for example because the task was saved from the dialog and onSaved cleared the flag.
     */
    @Override
    public boolean confirmDiscard() {
        // Only a tab with unsaved changes asks.
        if(unsavedChanges) {
            // Brings the tab forward so the user sees what the dialog is about.
            WidgetUtils.bringToFront(this);
            // OK allows discarding.
            return (new UnsavedChangesDialog(getShell(), taskSelector)).open() == Dialog.OK
                    ? true
                    : !unsavedChanges;
        } else {
            // Nothing to lose.
            return true;
        }
    }

    /**
     * force skips the confirmation. Closing disposes the DTabItem, and dispose() then runs on this
     * tab.
     */
    @Override
    public boolean close(boolean force) {
        // Confirmation is skipped when forced.
        if(force || confirmDiscard()) {
            // Disposes the tab item.
            tabWrapper.getTab().dispose();
            // Closed.
            return true;
        } else {
            // The user kept the tab.
            return false;
        }
    }

    /**
     * Collects the keys the SavedState constructor reads: importUnit, unsavedChanges, taskId,
     * taskName and importJobId, plus target keys and base class connection info.
     */
    public SavedState createSnapshot() {
        // New snapshot.
        SavedState savedState = new SavedState();

        // Unit as a map.
        saveImportUnit(savedState);
        // Dirty flag.
        saveUnsavedChanges(savedState);
        // Target database and collection.
        saveTarget(savedState);
        // Task name.
        saveTaskName(savedState);
        // Task id.
        saveTaskId(savedState);
        // Base class connection info.
        writeConnectionInfo(savedState);

        // Always written; on restore a missing id gets a new random one.
        savedState.put("importJobId", importJob.getJobId());
        // Written only when a target node is set.
        if (targetNode != null) {
            // Target connection id.
            savedState.put("targetConnectionId", targetNode.getId());
        }

        // Returns the snapshot.
        return savedState;
    }

    /**
     * Writes target database and collection only when both are set, so a half-set target is not
     * stored.
     */
    private void saveTarget(SavedState savedState) {
        // Both must be non-null.
        if( unit.getTargetDatabase() != null && unit.getTargetCollection() != null) {
            // Target database.
            savedState.put("targetDatabase", unit.getTargetDatabase());
            // Target collection.
            savedState.put("targetCollection", unit.getTargetCollection());
        }
    }

    /**
     * Stores the unit as a map, which the restore path reads back with ImportUnit.fromMap.
     */
    private void saveImportUnit(SavedState savedState) {
        // Unit map.
        savedState.put("importUnit", unit.toMap());
    }

    /**
     * Stored as a Boolean that restoreUnsavedChanges unboxes.
     */
    private void saveUnsavedChanges(SavedState savedState) {
        // Dirty flag.
        savedState.put("unsavedChanges", unsavedChanges);
    }

    /**
     * A missing name is simply not written.
     */
    private void saveTaskName(SavedState savedState) {
        // Only when non-null.
        if (taskSelector.getTaskName() != null)
            savedState.put("taskName", taskSelector.getTaskName());
    }

    /**
     * A missing id is not written; the restore path then passes null to findTask.
     */
    private void saveTaskId(SavedState savedState) {
        // Only when non-null.
        if (taskSelector.getTaskId() != null)
            savedState.put("taskId", taskSelector.getTaskId());
    }

    /**
     * Only refreshes the label from the restored unit's mapping.
     */
    private void restoreMaskingState() {
        // Updates the masking label.
        updateMaskingLabel(unit.getMaskingHolder().getMaskingUnit().getMapping());
    }

    /**
     * Reads the flag written by saveUnsavedChanges.
     */
    private void restoreUnsavedChanges(SavedState savedState) {
        // Unboxes the Boolean.
        unsavedChanges = (Boolean) savedState.get("unsavedChanges");
    }

    /**
     * Opens a tab for the target collection; with no target node set it does nothing.
     */
    @Override
    public void save() {
        // No target, nothing to open.
        if (targetNode == null) return;
        // Uses the locally held database and collection.
        AppWindow.getInstance().openCollectionTab(targetNode, targetDatabase, targetCollectionName);
    }

    /**
     * Tab state is the same snapshot createSnapshot builds.
     */
    @Override
    public PropertyBag getState() {
        // Returns a new snapshot.
        return createSnapshot();
    }
}
