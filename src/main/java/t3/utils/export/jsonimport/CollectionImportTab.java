/*
 * Builds an SWT tab in which the user picks a source collection and a target collection, chooses
 * an insertion mode and masked fields, and sees up to ten source documents as they would come out
 * after masking. The tab turns those choices into a TransferJob that holds one
 * CollectionImportOperation, which the task panel can save as a Task or run. There are three
 * construction paths: from a saved job, from a preselected target, or from a captured TabState.
 * Each builds the widgets in layoutAndBind and then fills the source and target while the loading
 * flag is set, so that setup is not counted as a user edit. setSource and setTarget are the shared
 * entry points: they move the connection listeners to the current connection, update the selectors
 * and, for user actions, call markDirty, which refreshes the preview and the masking count.
 * captureState writes task, source, target, dirty-flag and masking-unit keys that the TabState
 * constructor reads back.
 */
package t3.utils.export.jsonimport;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.CollectionSelector;
import app.eldanex.gui.ComponentOperation;
import app.eldanex.gui.TabManager;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingJob;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingDocumentWriter;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingDocumentWriterBuilder;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SourceCollectionRef;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.rules.DefaultMaskingRules;
import t3.eldanex.gui.datamasking.datamaskinggui.actions.MaskingEditorDialog;
import app.schedule.ColumnScanner;
import t3.tasks.Task;
import app.schedule.TaskRepository;
import t3.tasks.panel.FeatureGate;
import t3.tasks.panel.GatedAction;
import t3.schedule.model.ItemType;
import t3.tasks.panel.TaskHeaderBuilder;
import t3.schedule.ui.TaskPanel;
import t3.tasks.panel.TaskPanelBuilder;
import t3.tasks.panel.TaskTab;
import t3.schedule.ui.UnsavedChangesDialog;
import t3.utils.AppInfo;
import t3.utils.ClosableTab;
import t3.utils.Dirtyable;
import t3.utils.Feature;
import t3.utils.StatefulTab;
import t3.utils.TableListener;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionListener;
import app.utils.connman.ConnectionManager;
import t3.utils.documents.pipeline.readers.QueryDocumentReader;
import t3.utils.documents.pipeline.sinks.DocumentBuffer;
import t3.utils.documents.pipeline.transfer.DocumentTransfer;
import t3.utils.documents.pipeline.transfer.TransferListenerAdapter;
import t3.utils.export.ExportDescribable;
import t3.utils.export.InsertMode;
import t3.utils.export.TransferJob;
import t3.utils.export.target.TargetCollectionDescriptor;
import t3.utils.export.incremental.ExportEndpoint;
import t3.utils.export.dialogs.selection.ExportTargetSelectorDialog;
import t3.utils.export.operations.CollectionImportOperation;
import t3.utils.export.operations.ImportOperation;
import t3.utils.export.operations.SourceCollectionDetails;
import t3.utils.export.operations.TargetCollectionDetails;
import t3.utils.export.preview.OutputPreviewViewer;
import t3.utils.export.query.ExportQueryTarget;
import t3.utils.editor.HighlightableEditor;
import t3.utils.gui.ToolBarMouseTracker;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;
import t3.utils.query.model.QueryDescription;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.SplitPane;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.DualConnectionComposite;
import t3.utils.ao.tabs.TabHolder;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.DataSourceNode;

public final class CollectionImportTab extends DualConnectionComposite implements TaskTab, StatefulTab, TableListener, ClosableTab, ToolBarMouseTracker, Dirtyable {

    /**
     * Upper pane of the vertical split. It holds the source/target selectors, the insertion mode,
     * the masking section and the hidden preview bar.
     */
    protected Composite                container;
    /**
     * Vertical split between container (first child) and the output preview pane (second child).
     * expandPreview and collapsePreview switch it between showing one pane and showing both.
     */
    protected SplitPane                sashForm;
    protected Composite                previewComposite;
    // The Tab that holds this composite
    private   TabHolder                tabItemHolder;
    /**
     * Set by markDirty and cleared after construction and on save. It controls the "*" suffix on
     * the tab text, the panel's dirtyState and whether confirmDiscard asks the user.
     */
    private   boolean                  unsavedChanges;
    /**
     * Built in layoutAndBind. It supplies the task name and id, runs collectValidationErrors, and
     * calls back into createTask, onSaved, onRun and close.
     */
    private   TaskPanel                importTask;
    // Source and Target metadata
    Connection3                         sourceConnection2;
    String                             sourceDatabase;
    String                             sourceCollection;
    Connection3                         targetConnection2;
    String                             targetDatabase;
    String                             targetCollection;
    /**
     * Copied into TargetCollectionDetails by buildImportJob. A tab created without a job starts
     * with OVERWRITE_EXISTING.
     */
    InsertMode                         insertionMode;
    Combo                              insertionModeCombo;
    /**
     * Starts true so that nothing done during construction marks the tab dirty. markDirty returns
     * early while it is true, and each asynchronous connection callback sets it again around its
     * own setters.
     */
    private boolean                    loading        = true;
    private CollectionSelector         sourceSelector;
    private CollectionSelector         targetSelector;
    OutputPreviewViewer                outputPreview;
    private ExportDescribable          sourceListener;
    private ExportDescribable          targetListener;
    /**
     * Held in final fields so that unregisterTargetListener and unregisterSourceListener remove
     * the same instance that was added. On a disconnect the matching side is cleared through a
     * dirty-marking setter.
     */
    private final ConnectionListener   targetConnectionListener = connection -> onTargetDisconnected();
    private final ConnectionListener   sourceConnectionListener = connection -> onSourceDisconnected();
    Label                              maskingStatusLabel;
    /**
     * An empty default unit that the job's saved unit or the restored "dmUnit" map may replace.
     * Whichever unit is current has this tab bound as its listener, so its changes arrive in
     * onChange.
     */
    DataMaskingUnit                    dataMaskingUnit = DataMaskingUnit.create(new DataMaskingJob(), "", "");
    /**
     * The last masking editor opened. refreshPreview asks it for a result editor and sends preview
     * documents there when one is present.
     */
    private MaskingEditorDialog        maskingEditor;
    /**
     * The job reused by every createTask call: its operation list is replaced each time and its id
     * is kept. The restoring constructor sets that id from state.
     */
    private TransferJob                importJob;
    /**
     * Connection id read from restored state. buildImportJob and the target dialog use it while
     * targetConnection2 is still null, for example before the connection resolves.
     */
    private UUID                       targetConnectionId;
    private static final String        TAB_NAME = "CollectionImportTab";

    public static CollectionImportTab create(final Composite parent,
        final DTabItem tabItem, final Task task,
        final TransferJob importJob) {

        // initialize() runs only after the constructor has returned, so it sees a fully built tab.
        final CollectionImportTab tab = new CollectionImportTab(parent, tabItem, task, importJob);
        tab.initialize();
        return tab;
    }

    /**
     * The job must hold at least one operation, and the first must be a CollectionImportOperation,
     * because of the cast below. Any further operations are ignored.
     */
    private CollectionImportTab(final Composite parent, final DTabItem tabItem, final Task task, final TransferJob importJob) {
        this(parent, tabItem);
        ImportOperation op      = importJob.getOperations().get(0);
        insertionMode = op.getTarget().getInsertMode();
        TargetCollectionDetails details = op.getTarget();
        insertionMode = details.getInsertMode();
        // The saved masking unit replaces the default before bindMaskingUnit runs, so the tab
        // listens to the unit that belongs to this job.
        dataMaskingUnit = details.getMaskingUnit();

        // The widgets must exist before the connection callbacks run, because setSource and
        // setTarget update the selectors.
        layoutAndBind(tabItem, task);
        CollectionImportOperation collectionOperation = (CollectionImportOperation) op;
        // These callbacks may fire after the constructor has already set loading to false. Each
        // one therefore raises loading around its own work so that no markDirty call counts it as
        // an edit.
        this.openConnections(collectionOperation.getSource().getConnectionId(), (Consumer<Connection3>) connection -> {
            loading = true;
            SourceCollectionDetails source  = collectionOperation.getSource();
            setSource(connection, source.getDatabase(), source.getCollection(), false);
            // setSource with markDirty false does not refresh the preview, so the refresh is
            // queued here on the UI thread once the source fields are set.
            WidgetUtils.asyncExec((Runnable) this::refreshPreview);
            updateActions();
            loading = false;
        }, collectionOperation.getTarget().getConnectionId(), (Consumer<Connection3>) connection -> {
            loading = true;
            setTarget(connection, details.getDatabase(), details.getCollection(), false);
            updateActions();
            loading = false;
        });
        bindMaskingUnit(dataMaskingUnit);
        updateMaskingCount(dataMaskingUnit.getMapping());
        // Cleared last, so a freshly opened saved task does not show as modified even if setup
        // touched the dirty path.
        unsavedChanges = false;
        loading        = false;
    }

    public static CollectionImportTab create(final Composite parent, final DTabItem tabItem, final Connection3 targetCtx,
        final String targetDb, final String targetCollection) {
        return createWithTarget(parent, tabItem, targetCtx, targetDb, targetCollection);
    }

    /**
     * Brings the selectors' layout up to date after a source or target change.
     */
    public void updateActions() {
        WidgetUtils.runIfAlive(this, () -> layout(true, true));
    }

    public static CollectionImportTab createWithTarget(final Composite parent, final DTabItem tabItem, final Connection3 targetCtx,
        final String targetDb, final String targetCollection) {
        // A null task makes layoutAndBind build a panel with no id, name or import id, so the tab
        // starts as a new unsaved task.
        final CollectionImportTab tab = new CollectionImportTab(parent, tabItem, null, targetCtx, targetDb, targetCollection);
        tab.initialize();
        return tab;
    }

    private CollectionImportTab(final Composite parent, final DTabItem tabItem, final Task task, final Connection3 targetCtx,
        final String targetDb, final String targetCollection) {

        this(parent, tabItem);
        // Must be set before layoutAndBind, because createInsertionModeSection selects the combo
        // entry from this value.
        this.insertionMode = InsertMode.OVERWRITE_EXISTING;
        layoutAndBind(tabItem, task);

        // The target is applied only when a connection is given and both names are non-blank.
        // Otherwise the target selector starts in its select state.
        if ((targetCtx != null) && StringUtils.isNoneBlank(targetDb, targetCollection)) {
            setTarget(targetCtx, targetDb, targetCollection, false);
        }
        bindMaskingUnit(dataMaskingUnit);
        this.unsavedChanges = false;
        this.loading        = false;
    }

    private CollectionImportTab(final Composite parent, final DTabItem tabItem) {
        // Passes null for both connections. The job starts with no operations until createTask
        // fills it.
        super(parent, SWT.NONE, null, null);
        this.tabItemHolder = new TabHolder(tabItem);
        this.importJob     = new TransferJob(Collections.emptyList());
    }

    /**
     * Looks up the task by the stored id and name, and passes a null target so that no target is
     * set during construction. The source and target are resolved later through the connection ids
     * in state.
     */
    CollectionImportTab(TabState state, ParamMap params) {
        this((Composite) params.get("parent"), (DTabItem) params.get("tabItem"),
            (Task) TaskRepository.getInstance().findTask(
                (UUID) state.get("taskId"), (String) state.get("taskName")),
            null, null, null);
        // Raised again because the delegated constructor ended by setting loading to false, and
        // the restore steps below must not mark the tab dirty.
        this.loading = true;

        // Keeps the job id across a restore. A tab stored without one gets a new random id.
        if (state.get("importJobId") != null) {
            this.importJob.setId((UUID) state.get("importJobId"));
        } else {
            this.importJob.setId(UUID.randomUUID());
        }
        restoreUnsavedChanges(state);
        restoreMaskingUnit(state);

        // The task registered here is built before any connection resolves. Its operation
        // therefore has no source or target yet, only the restored masking unit.
        TabManager.getInstance().registerTab(this, createTask(importTask.getTaskName(), false));

        final String targetConnectionId = (String) state.get("target.connectionId");
        if (targetConnectionId != null) {
            // The stored id is kept in a field, so buildImportJob still writes a target id if the
            // connection never resolves.
            this.targetConnectionId = UUID.fromString(targetConnectionId);
            resolveTargetLater(this.targetConnectionId, (Consumer<Connection3>) connection -> {
                loading = true;
                // saveTarget writes the database and collection only as a pair, so the target is
                // applied only when both are present.
                if ((state.get("targetDatabase") != null) && (state.get("targetCollection") != null)) {
                    setTarget(connection,
                            (String) state.get("targetDatabase"),
                            (String) state.get("targetCollection"), false);
                }
                loading = false;
            });
        }

        final String sourceConnectionId = (String) state.get("source.connectionId");
        if (sourceConnectionId != null) {
            resolveSourceLater(UUID.fromString(sourceConnectionId), (Consumer<Connection3>) connection -> {
                loading = true;
                if ((state.get("sourceDatabase") != null) && (state.get("sourceCollection") != null)) {
                    setSource(connection, (String) state.get("sourceDatabase"),
                            (String) state.get("sourceCollection"), false);
                    WidgetUtils.asyncExec((Runnable) this::refreshPreview);
                }
                loading = false;
            });
        }

        // Construction ends here. The resolver callbacks above raise and clear loading themselves
        // if they run later.
        loading = false;
    }

    @Override
	public boolean allowsDuplicate() {
        return false;
    }

    @Override
    public void onModified() {
        markDirty();
    }

    /**
     * Does nothing while loading or once the tab item is disposed. The first real edit appends "*"
     * once, for example "Import" becomes "Import*", and later edits leave the text alone. Every
     * call queues a relayout and a preview refresh and updates the masking count.
     */
    final void markDirty() {
        final DTabItem tab = tabItemHolder.getTab();
        if (WidgetUtils.isDisposed(tab) || loading) {
            return;
        }
        if (!unsavedChanges) {
            unsavedChanges = true;
            tab.setText(tab.getText() + "*");
        }
        WidgetUtils.asyncExec((Runnable) this::updateActions);

        WidgetUtils.asyncExec((Runnable) this::refreshPreview);
        WidgetUtils.runIfAlive(maskingStatusLabel,  (Runnable) () -> updateMaskingCount(dataMaskingUnit.getMapping()));

    }

    /**
     * Replaces the job's operations with a single operation built from the current fields and
     * wraps the job's config in a Task. It is used as the panel's task factory, by onRun and for
     * the TabManager registration. resetJob true calls resetPreserveId before the config is taken.
     */
    private Task createTask(final String taskName,
        final boolean resetJob) {
        importJob.setOperations(Collections.singletonList(buildImportJob()));
        if (resetJob) {
            importJob.resetPreserveId();
        }
        return new Task(taskName, importJob.toConfig());
    }

    final ImportOperation buildImportJob() {
    	// The target id prefers the live connection and falls back to the id restored from state.
    	// The source has no such fallback, so with no source connection its id is null.
    	final UUID targetConnectionId = this.targetConnection2 == null ? this.targetConnectionId : this.targetConnection2.getId();
        return new CollectionImportOperation(
            new TargetCollectionDetails(targetConnectionId, targetDatabase,
                                                       targetCollection, insertionMode).withMaskingUnit(dataMaskingUnit),
                SourceCollectionDetails
                                                  .of(sourceConnection2 != null ? sourceConnection2.getId() : null, sourceDatabase, sourceCollection));
    }

    /**
     * Collects every problem instead of stopping at the first, and an empty list means the job is
     * valid. For example, a blank tab yields four messages: no source connection, no source
     * collection, no target connection and no target collection. A connection that
     * resolveConnection no longer finds gives the "no longer saved" message instead of "not
     * selected".
     */
    private List collectValidationErrors() {
        final List errors = new ArrayList();
        if (sourceConnection2 == null) {
            errors.add("No source connection selected");
        } else if (ConnectionManager.getInstance().resolveConnection(sourceConnection2.getId()) == null) {
        	errors.add("The source connection set for this Import operation is no longer saved in the Connection Manager. Please select a valid MongoDB source connection.");
        }
        if (Strings.isNullOrEmpty(sourceDatabase) || Strings.isNullOrEmpty(sourceCollection)) {
            errors.add("No source collection selected");
        }
        if (targetConnection2 == null) {
            errors.add("No target connection selected");
        } else if (ConnectionManager.getInstance().resolveConnection(targetConnection2.getId()) == null) {
        	errors.add("The target connection set for this Import operation is no longer saved in the Connection Manager. Please select a valid MongoDB target connection.");
        }
        if (Strings.isNullOrEmpty(targetDatabase) || Strings.isNullOrEmpty(targetCollection)) {
            errors.add("No target collection selected");
        }
        return errors;
    }

    private void layoutAndBind(final DTabItem tabItem, final Task task) {

        this.setLayout(LayoutBuilder
                .fillDefaults()
                .build());

        this.setLayoutData(LayoutDataBuilder
                .create()
                .grab(true, true)
                .build());

        // A null task gives a panel with a null id, name and import id.
        final UUID   id       = task == null ? null : task.getId();
        final String name     = task == null ? null : task.getName();
        final UUID   importId = task == null ? null : task.getImportId();

        this.importTask = new TaskPanelBuilder()
                .taskId(id)
                .taskName(name)
                .importId(importId)
                .itemType(ItemType.COLLECTION_IMPORT)
                .validator((Supplier<List>) this::collectValidationErrors)
                .shell(getShell())

                .taskFactory((BiFunction<String, Boolean, Task>) this::createTask)
                .onSaved((Consumer<Task>) savedTask -> {
                    if (!tabItem.isDisposed()) {
                        tabItem.setText(savedTask.getName());
                    }
                    this.unsavedChanges = false;
                    TabManager.getInstance().registerTab(this, savedTask);
                    updateActions();
                })
                .onRun(() -> {
                    // Both gates must pass before anything is built. Each one returns early when
                    // the feature or action is not allowed for this shell.
                    if (!FeatureGate.check(this.getShell(), 1, GatedAction.JOB_EXECUTION))
                    return;

                    if (!AppInfo.checkFeature(this.getShell(), Feature.IMPORT_FROM_ANOTHER_COLLECTION)) {
                        return;
                    }
                    // Builds the job from the current fields without resetting it, so a run does
                    // not need a prior save. checkOperations runs on its operations before runJob.
                    final TransferJob tempJob = this.createTask(importTask.getTaskName(), false).getJob();
                    ColumnScanner.checkOperations(this.getShell(), tempJob.getOperations());

                    AppWindow.getInstance().runJob(tempJob, false);

                })
                .dirtyState(() -> this.unsavedChanges)
                .closeHandler((Function<Boolean, Boolean>) this::close)
                .tabHolder(this.tabItemHolder)
                .build();

        // Holds the task header that TaskHeaderBuilder creates from importTask, above the
        // separator and the split.
        final Composite warningComposite = new Composite(this, SWT.NONE);
        warningComposite.setLayoutData(LayoutDataBuilder
                .create()
                .grab(true, false)
                .build());

        warningComposite.setLayout(LayoutBuilder
                .create()
                .margins(8, 5)
                .build());

        new TaskHeaderBuilder()
                .withDefaults()
                .create(warningComposite, 0, importTask);


        WidgetUtils.addSeparator(this);

        // The children are created in order, container first and the output preview second, so
        // setWeights below gives them equal heights.
        this.sashForm = new SplitPane(this, SWT.VERTICAL);

        sashForm.setLayoutData(LayoutDataBuilder
                .create()
                .grab(true, true)
                .build());

        container = new Composite(sashForm, SWT.NONE);
        container.setLayout(LayoutBuilder
                .fillDefaults()
                .build());
        
        // Composite for Source/Target side-by-side
        Composite ioComposite = new Composite(this.container, SWT.NONE);
        ioComposite.setLayout(LayoutBuilder
                .create()
                .columns(2)
                .equalWidth(true)
                .margins(8, 8)
                .build());
        ioComposite.setLayoutData(LayoutDataBuilder
                .create()
                .grab(true, false)
                .build());
        
        // Source and target sit side by side in two equal-width columns.
        this.createSourceSection(ioComposite);
        this.createTargetSection(ioComposite);
        WidgetUtils.addSeparator(container);

        this.createInsertionModeSection(container);
        WidgetUtils.addSeparator(container);

        this.createMaskingSection(container);

        this.createOutputPreview(sashForm);

        // The preview bar is added as the last child of container, below the masking section.
        this.createPreviewPanel(container);

        // Starts with both split panes showing and the bar hidden.
        this.collapsePreview();

        sashForm.setWeights(new int[] {50, 50});
    }

    /**
     * A bold heading, a status line that updateMaskingCount rewrites, and a toolbar whose single
     * item opens the masking editor.
     */
    private void createMaskingSection(final Composite worker) {
        final Composite compo = new Composite(worker, SWT.NONE);
        compo.setLayout(LayoutBuilder
                .fillDefaults()
                .margins(8, 8)
                .build());
        
        compo.setLayoutData(LayoutDataBuilder
                .create()
                .grab(true, true)
                .build());

        final Label label = new Label(compo, SWT.NONE);
        label.setLayoutData(LayoutDataBuilder
                .create()
                .grab(false,false)
                .build());

        label.setText("Data masking");
        label.setFont(JFaceResources.getFontRegistry().getBold("org.eclipse.jface.defaultfont"));

        final Composite grp = new Composite(compo, SWT.NONE);
        grp.setLayout(LayoutBuilder
        		.fillDefaults()
        		.margins(0, 0)
        		.build());
                
        grp.setLayoutData(LayoutDataBuilder.
        		create()
        		.grab(true, false)
        		.build());

        maskingStatusLabel = new Label(grp, SWT.NONE);

        maskingStatusLabel.setLayoutData(LayoutDataBuilder
                .create()
                .grab(true, false)
                .build());
        // This text stays until updateMaskingCount writes a count, which happens only when masking
        // is enabled.
        maskingStatusLabel.setText("There are currently no masked fields");

        final ToolBar  toolbar    = (ToolBar) WidgetFactory.TOOLBAR.create(grp);
        toolbar.setLayout(LayoutBuilder
                .create()
                .margins(0, 0)
                .spacing(10, 5)
                .build());

        toolbar.setLayoutData(LayoutDataBuilder
                .create()
                .grab(true, false)
                .build());

        final ToolItem item = new MaskingToolItem(this, toolbar, SWT.PUSH, compo);
        item.setImage(IconLoader.load(IconName.DataMasking));
        item.setText("Open field masking editor");
        item.addSelectionListener(new OpenMaskingEditorListener(this));
        item.setEnabled(true);
    }

    /**
     * A null unit is logged and the editor is not opened. When the unit has no mapping yet, a
     * preview refresh is started first.
     */
    final void openMaskingEditor() {

        if (dataMaskingUnit == null) {
            Logger.warn("data masking unit is null");
            return;
        }

        if (dataMaskingUnit.getMapping() == null) {
            this.refreshPreview();
        }

        // The dialog is kept in a field so that later preview refreshes can ask it for its result
        // editor.
        maskingEditor = new MaskingEditorDialog(this.getShell(), dataMaskingUnit);
        maskingEditor.open();
    }

    /**
     * A missing mapping counts as zero masked fields. When masking is disabled the label is not
     * touched.
     */
    private void updateMaskingCount(final SourceCollectionRef ref) {
        if (ColumnScanner.isMaskingEnabled()) {
            final int count = ref == null ? 0 : ref.getMaskedFieldCount();
            ColumnScanner.showMaskedFieldCount(maskingStatusLabel, count);
        }
    }

    /**
     * Maximizes container, which hides the output pane of the split, and shows the preview bar
     * inside container.
     */
    protected void expandPreview() {
        sashForm.setMaximizedControl(container);
        ((GridData) previewComposite.getLayoutData()).heightHint = SWT.DEFAULT;
        previewComposite.setVisible(true);
        this.layout(true, true);
    }

    /**
     * Shows both split panes again and hides the preview bar with a zero height.
     */
    protected void collapsePreview() {
        sashForm.setMaximizedControl(null);
        ((GridData) previewComposite.getLayoutData()).heightHint = 0;
        previewComposite.setVisible(false);
        this.layout(true, true);
    }

    private void createPreviewPanel(final Composite parent) {
        this.previewComposite = new Composite(parent, SWT.NONE);

        previewComposite.setLayout(LayoutBuilder
                .fillDefaults()
                .margins(8, 8, 0, 8)
                .build());

        previewComposite.setLayoutData(LayoutDataBuilder
                .create()
                .grab(true, false)
                .align(SWT.FILL, SWT.CENTER)
                .build());

        // An SWT Composite does not get mouse events for clicks on its children. The bar, its
        // title row and its label therefore each get their own listener.
        previewComposite.addMouseListener(new PreviewPanelClickListener(this));

        final Composite titleRow = new Composite(previewComposite, SWT.BORDER);
        titleRow.setLayout(LayoutBuilder
                .fillDefaults()
                .columns(2)
                .build());

        titleRow.setLayoutData(LayoutDataBuilder
                .create()
                .grab(true, false)
                .align(SWT.FILL, SWT.CENTER)
                .build());

        // The title row has a border and two columns: the label and a toolbar with one button.
        titleRow.addMouseListener(new PreviewTitleClickListener(this));

        // Add label
        final Label lbl = new Label(titleRow, SWT.NONE);
        lbl.setText("Output preview");
        lbl.setLayoutData(LayoutDataBuilder
                .create()
                .align(SWT.CENTER, SWT.CENTER)
                .grab(true, false)
                .build());
        lbl.addMouseListener(new PreviewLabelClickListener(this));

        // Add toolbar with collapse button
        final ToolBar  toolbar = (ToolBar) WidgetFactory.TOOLBAR.create(titleRow);
        final ToolItem item    = new ToolItem(toolbar, SWT.PUSH);
        item.setImage(IconLoader.load(IconName.CollapseUp));
        item.addSelectionListener(new CollapsePreviewListener(this));
    }

    /**
     * Builds the lower split pane: a bordered wrapper holding a header row and the preview viewer.
     */
    private void createOutputPreview(final Composite parent) {
        final Composite compo = new Composite(parent, SWT.NONE);
        compo.setLayout(LayoutBuilder
                .fillDefaults()
                .margins(8, 8, 0, 8)
                .build());

        compo.setLayoutData(LayoutDataBuilder
                .create()
                .grab(true, true)
                .align(SWT.FILL, SWT.FILL)
                .build());

        final Composite wrap = new Composite(compo, SWT.BORDER);
        wrap.setLayoutData(LayoutDataBuilder
                .create()
                .grab(true, true)
                .build());

        wrap.setLayout(LayoutBuilder
                .fillDefaults()
                .build());

        final Composite header = new Composite(wrap, SWT.NONE);
        header.setLayout(LayoutBuilder
                .fillDefaults()
                .columns(2)
                .margins(0, 0, 0, 1)
                .build());

        header.setLayoutData(LayoutDataBuilder
                .create()
                .grab(true, false)
                .align(SWT.FILL, SWT.CENTER)
                .build());

        header.addMouseListener(new OutputHeaderClickListener(this));

        // Draws a border line on the header on every repaint. The four boolean flags choose which
        // edges are drawn.
        header.addPaintListener(event -> {
                WidgetUtils.drawBorder(event.gc, header, false, true, false, false);
            });

        // Add label
        final Label lbl = new Label(header, SWT.NONE);
        lbl.setText("Output preview");
        lbl.setLayoutData(LayoutDataBuilder
                .create()
                .align(SWT.CENTER, SWT.CENTER)
                .grab(true, false)
                .build());
        lbl.addMouseListener(new SlotColorsPanel(this));

        // Add toolbar with expand button
        final ToolBar  toolbar = (ToolBar) WidgetFactory.TOOLBAR.create(header);
        final ToolItem item    = new ToolItem(toolbar, SWT.PUSH);
        item.setImage(IconLoader.load(IconName.ExpandDown));
        item.addSelectionListener(new ExpandPreviewListener(this));

        final Composite warningComposite = new Composite(wrap, SWT.NONE);
        warningComposite.setLayout(LayoutBuilder
                .create()
                .build());

        warningComposite.setLayoutData(LayoutDataBuilder
                .create()
                .grab(true, true)
                .build());

        // The viewer that refreshPreview clears or fills through PreviewResultHandler.
        this.outputPreview = new OutputPreviewViewer(warningComposite, SWT.NONE);
        this.outputPreview.setLayoutData(LayoutDataBuilder
                .create()
                .grab(true, true)
                .build());
    }

    /**
     * With no source connection the viewer is only cleared. Otherwise the first ten documents of
     * the source collection are read and passed through a masking writer into resultBuffer.
     */
    private void refreshPreview() {
        if (sourceConnection2 == null) {
            outputPreview.clear();
            return;
        }

        final QueryDocumentReader      exec         =
            new QueryDocumentReader(sourceConnection2, QueryDescription
                                                     .forCollection(sourceDatabase, sourceCollection)
                                                     .withLimit(10), true, true);

        final DocumentBuffer resultBuffer     = new DocumentBuffer();
        final SourceCollectionRef         sourceRef        = dataMaskingUnit.getMapping();
        // Stays empty, meaning no field is masked, when masking is disabled or the unit has no
        // mapping.
        List                       maskedFields = new ArrayList<>();
        if (ColumnScanner.isMaskingEnabled()) {
            if(sourceRef != null) {
            maskedFields = sourceRef.getMaskedFields();
            }
        }
        final MaskingDocumentWriterBuilder maskingBuilder = MaskingDocumentWriterBuilder
                .create(resultBuffer, maskedFields, new DefaultMaskingRules());
        // While an editor has been opened and has a result editor, the masked documents are sent
        // to it. In every other case the builder is told to keep its session.
        if(maskingEditor != null) {
        ((Optional<HighlightableEditor>) maskingEditor.getMaskingResult()).ifPresentOrElse(
            maskingBuilder::withSink,
            maskingBuilder::withKeepSession);
        }else {
            maskingBuilder.withKeepSession();
        }
        final MaskingDocumentWriter maskingWriter = maskingBuilder.build();

        final DocumentTransfer     writer    =
            new DocumentTransfer(exec, maskingWriter);
        writer.addListener(new TransferListenerAdapter(new PreviewResultHandler(this, resultBuffer)));
        // The viewer shows its loading state before the transfer starts.
        outputPreview.setLoading(true);

        // The transfer runs off the UI thread. The preview gets its results through
        // PreviewResultHandler and resultBuffer. While restoring, the loading flag is left to the
        // restoring code.
        CompletableFuture.runAsync(writer);
    }

    /**
     * A bold heading above a combo listing every insertion mode.
     */
    private void createInsertionModeSection(final Composite parent) {
        final Composite compo = new Composite(parent, SWT.NONE);
        compo.setLayout(LayoutBuilder
                .fillDefaults()
        		.margins(8, 8)
        		.spacing(0, 5)
                .build());
        compo.setLayoutData(LayoutDataBuilder
                .create()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .build());

        final Label label = new Label(compo, SWT.NONE);
        label.setLayoutData(LayoutDataBuilder
                .create()
                .grab(true, false)
                .build());
        label.setText("Insertion mode");
        label.setFont(JFaceResources.getFontRegistry().getBold("org.eclipse.jface.defaultfont"));

        this.insertionModeCombo = (Combo) WidgetFactory.COMBO.create(compo);
        // EnumSet iterates in declaration order, so the combo shows the long description of each
        // InsertMode in that order.
        this.insertionModeCombo.setItems(EnumSet.allOf(InsertMode.class)
                .stream()
                .map(InsertMode::toLongDescription)
                .toArray(String[]::new));
        this.insertionModeCombo.setLayoutData(LayoutDataBuilder
                .create()
                .build());

        // Looks up the current mode's toString among the item texts. Combo.indexOf returns -1 when
        // no item matches, and select ignores an index that is out of range.
        this.insertionModeCombo.select(this.insertionModeCombo.indexOf(this.insertionMode.toString()));
        // Selection changes go to InsertModeSelectionListener.
        this.insertionModeCombo.addSelectionListener(new InsertModeSelectionListener(this));
        WidgetUtils.setWidgetId(insertionModeCombo, "comboMode");
    }

    /**
     * Builds the source selector from a starting operation, a label supplier, a dialog action and
     * a node-list handler.
     */
    private void createSourceSection(final Composite parent) {
        final Composite compo = new Composite(parent, SWT.NONE);
        compo.setLayout(LayoutBuilder
                .create()
                .build());

        compo.setLayoutData(LayoutDataBuilder
                .create()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .build());

        final Label label = new Label(compo, SWT.NONE);
        label.setLayoutData(LayoutDataBuilder
                .create()
                .grab(true, false)
                .build());

        label.setText("Source collection");
        label.setFont(JFaceResources.getFontRegistry().getBold("org.eclipse.jface.defaultfont"));

        this.sourceListener = new SourceDescribable(this);

        // The selector starts in CHANGE_SOURCE only when a source connection is set and
        // ConnectionManager reports it open. In every other case it starts in SELECT_SOURCE.
        this.sourceSelector = new CollectionSelector(compo,
            (sourceConnection2 == null || ConnectionManager.getInstance().getOpenConnection(sourceConnection2.getId()) == null) ? ComponentOperation.SELECT_SOURCE : ComponentOperation.CHANGE_SOURCE,
            () -> {
                // The label joins the connection name, the database label and the collection label
                // with " > ". It falls back to a prompt until all three source fields are set.
                if ((sourceConnection2 != null) && (sourceDatabase != null) && (sourceCollection != null)) {
                    sourceSelector.setOperation(ComponentOperation.CHANGE_SOURCE);
                    final StyledString string = new StyledString(sourceConnection2.getConfig().getName());
                    string.append(" > ");
                    string
                            .append(Connection3.databaseLabel(sourceConnection2, sourceDatabase));
                    string.append(" > ");
                    string
                            .append(Connection3.collectionLabel(sourceConnection2, sourceDatabase, sourceCollection));
                    return string;
                }
                return new StyledString("Select source collection");
            },
            () -> {
                // The dialog opens on the current source as both its query target and its
                // preselected descriptor, in SOURCE mode.
                final ExportTargetSelectorDialog dlg =
                    new ExportTargetSelectorDialog(this.getShell(), new ExportQueryTarget((sourceConnection2 == null) ? null : sourceConnection2.getId(),
                                                                                          sourceDatabase, sourceCollection),
                        new TargetCollectionDescriptor((sourceConnection2 == null) ? null : sourceConnection2.getId(),
                                                       sourceDatabase, sourceCollection),
                        ExportEndpoint.SOURCE);
                dlg.setTitle("Import source");
                if (dlg.open() != Window.OK) {
                    return;
                }
                // On OK the chosen connection id is resolved through the app controller, and the
                // source is set as a user edit that marks the tab dirty.
                final TargetCollectionDescriptor outputConfig = dlg.getSelection();
                setSourceWithSave(AppWindow.getInstance().getController().getConnection(outputConfig.getConnectionId(), false),
                        outputConfig.getDatabase(), outputConfig.getCollection());
            },
            (Consumer<List>) nodes -> {
                // Only a list of exactly one node is used. Longer or empty lists are ignored
                // silently.
                if (nodes.size() != 1) {
                    return;
                }
                final DataSourceNode node = (DataSourceNode) nodes.get(0);
                // A single node that is not a collection is rejected with an error dialog, and the
                // source is left unchanged.
                if (node instanceof CollectionNode) {
                    final CollectionNode wrapper = (CollectionNode) node;
                    setSourceWithSave(wrapper.getConnection(), wrapper.getDatabaseName(), node.getName());
                } else {
                    MessageDialogs.showError(getShell(), "Invalid Import Source",
                        "Selected source must be a collection node");
                }
            });

        // Attaches the describable only while the selector widget is still alive.
        WidgetUtils.runIfAlive(this.sourceSelector, (Runnable) () -> this.sourceSelector.setDescribable(this.sourceListener));
    }

    private void createTargetSection(final Composite parent) {
        final Composite compo = new Composite(parent, SWT.NONE);
        compo.setLayout(LayoutBuilder
                .create()
                .build());

        compo.setLayoutData(LayoutDataBuilder
                .create()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .build());

        final Label label = new Label(compo, SWT.NONE);
        label.setLayoutData(LayoutDataBuilder
                .create()
                .grab(true, false)
                .build());

        label.setText("Target collection");
        label.setFont(JFaceResources.getFontRegistry().getBold("org.eclipse.jface.defaultfont"));
        this.targetListener = new TargetDescribable(this);

        // Same arrangement as the source selector, with target fields and the TARGET endpoint.
        this.targetSelector = new CollectionSelector(compo,
            (targetConnection2 == null || ConnectionManager.getInstance().getOpenConnection(targetConnection2.getId()) == null) ? ComponentOperation.SELECT_TARGET : ComponentOperation.CHANGE_TARGET,
            () -> {
                if ((targetConnection2 != null) && (targetDatabase != null) && (targetCollection != null)) {
                    targetSelector.setOperation(ComponentOperation.CHANGE_TARGET);
                    final StyledString string = new StyledString(targetConnection2.getConfig().getName());
                    string.append(" > ");
                    string
                            .append(Connection3.databaseLabel(targetConnection2, targetDatabase));
                    string.append(" > ");
                    string
                            .append(Connection3.collectionLabel(targetConnection2, targetDatabase, targetCollection));
                    return string;
                }
                return new StyledString("Select target collection");
            },
            () -> {
                // The dialog gets the source as its query target and the live target connection,
                // or the stored target id while no target connection is set.
                final ExportTargetSelectorDialog dlg =
                    new ExportTargetSelectorDialog(this.getShell(), new ExportQueryTarget((sourceConnection2 == null) ? null : sourceConnection2.getId(),
                                                                                          sourceDatabase, sourceCollection),
                        new TargetCollectionDescriptor((targetConnection2 == null) ? targetConnectionId : targetConnection2.getId(),
                                                       targetDatabase, targetCollection), ExportEndpoint.TARGET);
                dlg.setTitle("Import target");
                if (dlg.open() != Window.OK) {
                    return;
                }
                // On OK the chosen connection id is resolved through the app controller, and the
                // target is set as a user edit.
                final TargetCollectionDescriptor outputConfig = dlg.getSelection();
                setTargetWithSave(
                        AppWindow.getInstance().getController().getConnection(outputConfig.getConnectionId(), false),
                        outputConfig.getDatabase(), outputConfig.getCollection());
            },
            (Consumer<List>) nodes -> {
                // Only a list of exactly one node is used.
                if (nodes.size() != 1) {
                    return;
                }
                final DataSourceNode node = (DataSourceNode) nodes.get(0);
                if (node instanceof CollectionNode) {
                    final CollectionNode wrapper = (CollectionNode) node;
                    setTargetWithSave(wrapper.getConnection(), wrapper.getDatabaseName(), node.getName());
                } else {
                    MessageDialogs.showError(this.getShell(), "Invalid Import Target",
                        "Selected target must be a collection node");
                }
            });

        WidgetUtils.runIfAlive(this.targetSelector, (Runnable) () -> this.targetSelector.setDescribable(this.targetListener));
    }

    /**
     * Refuses a source that is identical to the current target: same connection, database and
     * collection. Otherwise the source fields are replaced and the connection listener moves to
     * the new connection.
     */
    private void setSource(final Connection3 connection, final String database,
        final String collection,
        final boolean markDirty) {
        if ((connection != null) && connection.equals(this.targetConnection2) && (database != null) && database.equals(this.targetDatabase)
                && (collection.equals(this.targetCollection))) {
            MessageDialogs.showError(this.getShell(), "Invalid import source",
                "The source of a collection import cannot be the same as the target.");
            return;
        }

        // Must run before the field changes, because unregisterSourceListener removes the listener
        // from whatever sourceConnection2 currently holds.
        this.unregisterSourceListener();
        setSourceConnection(connection);

        this.sourceConnection2 = connection;
        this.sourceDatabase  = database;
        this.sourceCollection    = collection;

        this.registerSourceListener();

        // Runs only while the selector is alive. A source with any null part puts the selector
        // back into SELECT_SOURCE.
        WidgetUtils.runIfAlive(this.sourceSelector, (
            Runnable) () -> {
            sourceSelector.setDescribable(this.sourceListener);
            if ((connection == null) || (database == null) || (collection == null)) {
                this.sourceSelector.setOperation(ComponentOperation.SELECT_SOURCE);
            } else {
                this.sourceSelector.setOperation(ComponentOperation.CHANGE_SOURCE);
            }
        });

        // Only user edits mark the tab dirty and clear the masking mapping. During a restore the
        // loaded mapping therefore survives, while a newly picked source starts with no masked
        // fields.
        if (markDirty) {
            this.markDirty();
            dataMaskingUnit.clearMapping();
        }

        this.updateActions();
    }

    private void setSourceWithSave(final Connection3 connection, final String database, final String collection) {
        setSource(connection, database, collection, true);
    }

    /**
     * Refuses a target that is identical to the current source, then moves the listener from the
     * old target connection to the new one. The masking mapping is left unchanged.
     */
    private void setTarget(final Connection3 connection, final String database,
        final String collection,
        final boolean markDirty) {

        if (connection != null && connection.equals(this.sourceConnection2) && database.equals(this.sourceDatabase) && collection.equals(this.sourceCollection)) {
            MessageDialogs.showError(
                    this.getShell(),
                    "Invalid import target",
                    "The target of a collection import cannot be the same as the source.");
            return;
        }

        unregisterTargetListener();
        setTargetConnection(connection);

        this.targetConnection2 = connection;
        targetDatabase       = database;
        targetCollection         = collection;

        registerTargetListener();

        if (markDirty) {
            this.markDirty();
        }

        // The selector update and relayout are queued on the UI thread rather than run
        // immediately.
        WidgetUtils.asyncExec((Runnable) () -> {
            this.targetSelector.setDescribable(this.targetListener);
            if ((connection == null) || (database == null) || (collection == null)) {
                this.targetSelector.setOperation(ComponentOperation.SELECT_TARGET);
            } else {
                this.targetSelector.setOperation(ComponentOperation.CHANGE_TARGET);
            }
            this.updateActions();
        });


    }

    private void setTargetWithSave(final Connection3 connection, final String database, final String collection) {
        setTarget(connection, database, collection, true);
    }

    /**
     * Ignored once the tab is disposed. Otherwise it clears the whole target as a user edit, so
     * the tab shows as modified.
     */
    private void onTargetDisconnected() {
        if (this.isDisposed()) {
            return;
        }
        unregisterTargetListener();
        setTargetWithSave(null, null, null);
    }

    /**
     * Same as onTargetDisconnected, for the source. Because it goes through setSource with
     * markDirty true, the masking mapping is also cleared.
     */
    private void onSourceDisconnected() {
        if (this.isDisposed()) {
            return;
        }
        unregisterSourceListener();
        setSourceWithSave(null, null, null);
    }

    /**
     * Does nothing when no target connection is set.
     */
    private void registerTargetListener() {
        if (this.targetConnection2 == null || this.targetConnectionListener == null) {
            return;
        }
        this.targetConnection2.addListener(this.targetConnectionListener);
    }

    private void registerSourceListener() {
        if (this.sourceConnection2 == null || this.sourceConnectionListener == null) {
            return;
        }
        this.sourceConnection2.addListener(this.sourceConnectionListener);
    }

    private void unregisterTargetListener() {
        if (this.targetConnection2 == null || this.targetConnectionListener == null) {
            return;
        }
        this.targetConnection2.removeListener(this.targetConnectionListener);
    }

    private void unregisterSourceListener() {
        if (this.sourceConnection2 == null || this.sourceConnectionListener == null) {
            return;
        }
        this.sourceConnection2.removeListener(this.sourceConnectionListener);
    }

    /**
     * Called by the bound masking unit. It refreshes the preview now, and markDirty queues a
     * further refresh unless the tab is loading or disposed.
     */
    @Override
    public void onChange(final Object source) {
        refreshPreview();
        this.markDirty();
    }

    /**
     * The dispose listener removes this tab from the unit, so a disposed tab gets no more onChange
     * calls.
     */
    private void bindMaskingUnit(final DataMaskingUnit dataMaskingUnit) {
        dataMaskingUnit.addListener(this);
        addDisposeListener(disposeEvent ->  dataMaskingUnit.removeListener(this));
    }

    /**
     * Asks only when there are unsaved changes. Result 0 allows closing. Any other result allows
     * it only if the flag is clear by then, so a cancelled dialog keeps the tab open.
     */
    @Override
    public boolean confirmDiscard() {
        if (this.unsavedChanges) {
            WidgetUtils.bringToFront(this);
            if (new UnsavedChangesDialog(this.getShell(), this.importTask).open()
                    == 0) {
                return true;
            }
            // saving from the dialog clears the flag
            return !this.unsavedChanges;
        }
        return true;
    }

    /**
     * force skips the confirmation. Both connection listeners are detached before the tab item is
     * disposed.
     */
    @Override
    public boolean close(final boolean force) {
        if (!force) {
            if (!confirmDiscard()) {
                return false;
            }
        }
        unregisterSourceListener();
        unregisterTargetListener();
        this.tabItemHolder.getTab().dispose();
        return true;
    }

    /**
     * A missing key leaves the flag as the constructor set it.
     */
    private void restoreUnsavedChanges(final TabState state) {
        final Boolean unsavedChanges = (Boolean) state.get("unsavedChanges");
        if (unsavedChanges == null) {
            return;
        }
        this.unsavedChanges = unsavedChanges;
    }

    @Override
    public TaskPanel getTask() {
        return importTask;
    }

    /**
     * storeConnectionInfo handles the connection keys. The task name and id are written only when
     * not null, which matches the restoring constructor's lookup by those keys.
     */
    public TabState captureState() {
        final TabState state = new TabState();
        saveUnsavedChanges(state);
        storeConnectionInfo(state);
        if (importTask.getTaskName() != null) {
            state.put("taskName",
                    importTask.getTaskName());
        }

        if (importTask.getTaskId() != null) {
            state.put("taskId",
                    importTask.getTaskId());
        }
        saveSource(state);
        saveTarget(state);

        saveMaskingUnit(state);

        return state;
    }

    /**
     * Stores the unit as a map under "dmUnit", which restoreMaskingUnit turns back into a unit.
     */
    private void saveMaskingUnit(final TabState state) {
        state.put("dmUnit", this.dataMaskingUnit.toMap());
    }

    /**
     * The new unit is built before the old one is released. If fromMap throws, the error is logged
     * and the old unit stays bound. The count label is updated in either case.
     */
    private void restoreMaskingUnit(final TabState state) {
        try{
            final DataMaskingUnit previousUnit = this.dataMaskingUnit;
            this.dataMaskingUnit = DataMaskingUnit.fromMap(new DataMaskingJob(), (Map)state.get("dmUnit"));
            previousUnit.removeListener(this);
            bindMaskingUnit(this.dataMaskingUnit);
        }catch(Exception ex){
            Logger.error(ex);
        }
        updateMaskingCount(this.dataMaskingUnit.getMapping());
    }

    /**
     * The database and collection are written only together, which the restoring constructor
     * relies on.
     */
    private void saveTarget(final TabState state) {
        if ((this.targetDatabase != null) && (this.targetCollection != null)) {
            state
                    .put("targetDatabase", this.targetDatabase);
            state.put(
                    "targetCollection",
                    this.targetCollection);
        }
    }

    private void saveUnsavedChanges(final TabState state) {
        state.put("unsavedChanges", this.unsavedChanges);
    }

    /**
     * The database and collection are written only together, which the restoring constructor
     * relies on.
     */
    private void saveSource(final TabState state) {
        if ((this.sourceDatabase != null) && (this.sourceCollection != null)) {

            state
                    .put("sourceDatabase", this.sourceDatabase);

            state.put(
                    "sourceCollection",
                    this.sourceCollection);
        }
    }

    /**
     * Each call builds a fresh snapshot through captureState.
     */
    @Override
    public PropertyBag getState() {
        return captureState();
    }
}
