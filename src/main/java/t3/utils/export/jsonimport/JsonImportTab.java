/*
 * Provides an SWT tab for importing JSON sources, such as files or clipboard text, into MongoDB
 * collections on a chosen target connection. Each row of the source table is an ImportSource in
 * the shared tableEntries list, which buildImportSources turns into SourceEntry objects in the
 * same order. Those entries feed three consumers: the preview, which runs an ImportWorker on the
 * selected row; the task descriptor's validate, save and execute callbacks; and captureState,
 * which writes the tab for later restoration. The initializing flag, the unsavedChanges flag and
 * the tab title's trailing star together track edits, so that setup work does not count as a user
 * change.
 */
package t3.utils.export.jsonimport;

import com.google.common.base.Strings;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.ComponentOperation;
import app.eldanex.gui.TabManager;
import app.eldanex.gui.TargetSelector;
import t3.eldanex.gui.datamasking.datamaskinggui.actions.MaskingEditorDialog;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingUnit;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.MaskingDocumentWriterBuilder;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.SourceCollectionRef;
import app.schedule.ColumnScanner;
import t3.schedule.TaskRecord;
import app.schedule.TaskRepository;
import t3.schedule.model.ItemType;
import t3.schedule.ui.SaveTaskDialog;
import t3.schedule.gui.TaskDescriptor;
import t3.schedule.gui.TaskDescriptorBuilder;
import t3.schedule.gui.TaskEditor;
import t3.schedule.ui.TaskLimits;
import t3.schedule.gui.TaskOperation;
import t3.schedule.ui.TaskToolbar;
import t3.schedule.ui.TaskToolbarFactory;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionListener;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.FileDialogFilters;
import t3.utils.Saveable;
import t3.utils.ClosableTab;
import t3.utils.Dirtyable;
import t3.utils.TableListener;
import t3.utils.MongoNameValidator;
import t3.utils.state.CopyOperation;
import t3.utils.docking.FileDialogBuilder;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.SplitPane;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.ConnectedTabBase;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.TabHolder;
import t3.utils.export.ClipboardReader;
import t3.utils.export.ExportDescribable;
import t3.utils.export.ExportSettings;
import t3.utils.export.ImportJob;
import t3.utils.export.InsertMode;
import t3.utils.export.entries.ImportEntry;
import t3.utils.export.entries.SourceEntry;
import t3.utils.export.entries.SourceSpec;
import t3.utils.export.preview.JsonPreview;
import t3.utils.editor.HighlightableEditor;
import t3.utils.gui.TabActions;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.DataSourceNode;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;
import t3.utils.pipeline.documents.sinks.ResultSink;
import t3.utils.pipeline.documents.workers.ImportWorker;
import t3.utils.pipeline.documents.workers.WorkerCallback;
import t3.utils.pipeline.documents.readers.SourceReader;

public final class JsonImportTab extends ConnectedTabBase implements
    TaskEditor,
    CopyOperation,
    Saveable,
    ClosableTab,
    TableListener,
    Dirtyable,
    TabActions {

  protected Composite previewPanel;
  protected SplitPane splitter;
  protected Composite editorPanel;

  private TabHolder tabItemHolder;

  /**
   * True once the user edits after setup; markDirty sets it, and the onSaved callback and the
   * constructors clear it. The task descriptor reads it through whenDirty.
   */
  private boolean unsavedChanges;
  private TaskDescriptor task;
  /**
   * Holds the rows in table order. The same list instance is handed to SourceTable, so adding to
   * it and calling refresh is how new rows appear, and indices from getSelectedIndices index
   * straight into it.
   */
  private List<ImportSource> tableEntries;

  SourceTable sourceTable;
  /**
   * Copied into every SourceEntry by buildImportSources, so it applies to all sources at once.
   */
  boolean validateJson = false;

  Connection3 targetConnection;
  /**
   * Target id restored from saved state; buildImportSources falls back to it while
   * targetConnection is still null.
   */
  private UUID targetConnectionId;
  private String defaultDatabaseName;
  String defaultCollectionName;

  /**
   * While true, markDirty leaves unsavedChanges and the title untouched, so setting the connection
   * or restoring rows does not flag the tab.
   */
  private boolean initializing = false;

  JsonPreview outputPreview;

  private MaskingEditorDialog maskingDialog;

  private TargetSelector targetSelector;
  private ExportDescribable targetSelectionAction;
  /**
   * Created once per tab, so the same instance can be removed from one connection and added to the
   * next.
   */
  private final ConnectionListener connectionListener = connection -> onConnectionRemoved();

  /**
   * Preview worker per source, keyed by the ImportSource object, so removeSelectedSources can
   * cancel a worker whose row is going away.
   */
  private final Map<ImportSource, ImportWorker> importTasks = new ConcurrentHashMap<>();
  Button validateJsonButton;
  private ImportJob importJob;

  private static final String TAB_NAME = "JSONImportTab";

  /**
   * Shared base constructor: it starts with an empty ImportJob so that tabs not built from a task
   * still have a job to fill and commit.
   */
  private JsonImportTab(Composite parent, DTabItem tab, Connection3 connection) {
    super(parent, SWT.NONE, connection);

    this.tabItemHolder = new TabHolder(tab);
    this.importJob = new ImportJob(Collections.emptyList());
  }

  /**
   * Opens a new, unsaved import against a connection; defaultDatabaseName and
   * defaultCollectionName, when non-empty, replace the names derived from file paths.
   */
  public static JsonImportTab create(Composite parent, DTabItem tab, Connection3 connection, String defaultDatabaseName, String defaultCollectionName) {
    return createWithConnection(parent, tab, connection, defaultDatabaseName, defaultCollectionName);
  }

  /**
   * Opens the tab for a saved task and its ImportJob.
   */
  public static JsonImportTab create(Composite parent, DTabItem tab, TaskRecord record, ImportJob importJob) {
    return createFromTask(parent, tab, record, importJob);
  }

  public static JsonImportTab createWithConnection(Composite parent, DTabItem tab, Connection3 connection, String defaultDatabaseName, String defaultCollectionName) {
    JsonImportTab importTab = new JsonImportTab(parent, tab, null, connection, defaultDatabaseName, defaultCollectionName);
    importTab.initialize();
    return importTab;
  }

  /**
   * Builds the UI before setting the connection, because setTargetConnection updates the target
   * selector built in buildUi. The initializing flag is held for the whole body, and
   * unsavedChanges is cleared at the end, so a new tab starts clean.
   */
  private JsonImportTab(Composite parent, DTabItem tab, TaskRecord record, Connection3 connection, String defaultDatabaseName, String defaultCollectionName) {
    this(parent, tab, connection);
    this.initializing = true;
    this.tableEntries = new ArrayList<ImportSource>();
    buildUi(record);
    this.defaultDatabaseName = defaultDatabaseName;
    this.defaultCollectionName = defaultCollectionName;
    this.setTargetConnection(connection);
    this.unsavedChanges = false;
    this.initializing = false;
  }

  public static JsonImportTab createFromTask(Composite parent, DTabItem tab, TaskRecord record, ImportJob importJob) {
    JsonImportTab importTab = new JsonImportTab(parent, tab, record, importJob);
    importTab.initialize();
    return importTab;
  }

  /**
   * Rebuilds rows from a stored job. Only entries that are SourceEntry become rows; any other
   * entry kind is skipped. Each row's masking unit gets this tab as listener.
   */
  private JsonImportTab(Composite parent, DTabItem tab, TaskRecord record, ImportJob importJob) {
    this(parent, tab, null);
    this.importJob = importJob;
    this.tableEntries = new ArrayList<ImportSource>();

    /* create import sources from the job's entries */
    for (ImportEntry entry : importJob.getEntries()) {

      if (entry instanceof SourceEntry) {
        SourceEntry sourceEntry = (SourceEntry) entry;
        ImportSource source = new ImportSource(
            sourceEntry.getSettings(),
            entry.getSpec().getDatabase(),
            entry.getSpec().getCollection(),
            entry.getSpec().getConnectionId(),
            entry.getSpec().getInsertMode())
                .withMaskingUnit(entry.getSpec().getMaskingUnit());
        tableEntries.add(source);
        bindMaskingSettings(source.getMaskingUnit());
      }
    }

    buildUi(record);

    /* the target connection is taken from the first entry */
    if (!importJob.getEntries().isEmpty()) {
      ImportEntry first = importJob.getEntries().get(0);
      openConnection(first.getSpec().getConnectionId(), (connection) -> {
        initializing = true;
        setTargetConnection((Connection3) connection);
        initializing = false;
      }, "target");
    }
  
    this.unsavedChanges = false;
  }

  /**
   * Restores a tab from an ImportState, looking up the task by the stored taskId and taskName. The
   * delegated constructor runs with no connection and no default names, and initializing is raised
   * again here because that constructor clears it on return.
   */
  JsonImportTab(ImportState state, ParamMap params) {
    this(
        (Composite) params.get("parent"), 
        (DTabItem) params.get("tabItem"), 
        (TaskRecord) TaskRepository.getInstance().findTask((UUID) state.get("taskId"), (String) state.get("taskName")), 
        null, 
        null, 
        null);
    this.initializing = true;

    // Keeps the saved job id so the restored tab refers to the same job; a state without one gets
    // a fresh random id.
    if (state.get("importJobId") != null) {
      this.importJob.setId((UUID) state.get("importJobId"));
    } else {
      this.importJob.setId(UUID.randomUUID());
    }

    restoreTableEntries(state);
    this.targetConnectionId = (UUID) state.get("targetConnectionId");

    // Registers the tab with a record built from the restored rows without committing the job
    // (saveTask is false).
    TabManager.getInstance().registerTab(this, createImportTask(task.getName(), false));
    
    restoreConnectionLater(state, (connection) -> {
      initializing = true;
      setTargetConnection((Connection3) connection);
      initializing = false;
    }, "target");

    // Applies the saved dirty flag after the connection callback is set up, so the restored tab
    // shows the flag it had when captured.
    restoreDirtyFlag(state);
    if (validateJsonButton != null) {
      this.validateJson = validateJsonButton.getSelection();
    }
    this.initializing = false;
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
   * Sets the flag and appends a single star to the tab title the first time a change arrives after
   * setup. For example, a title of "Import" becomes "Import*" once, and later calls leave it as
   * is. A disposed tab makes this a no-op; refreshText runs on every other call, dirty or not.
   */
  final void markDirty() {
    DTabItem tab = tabItemHolder.getTab();
    if (WidgetUtils.isDisposed(tab)) {
      return;
    }

    if (!this.unsavedChanges && !this.initializing) {
      this.unsavedChanges = true;

      String tabName = tab.getText();
      if (!tabName.endsWith("*")) {
        tabName = tabName + "*";
        tab.setText(tabName);
      }
    }

    refreshText();
  }

  /**
   * Collects messages for the task validator; an empty list means the import can proceed. Row
   * messages are prefixed with the row's settings string, for example "<settings>: <problem>".
   * Each row is checked for its database name, its collection name and its namespace against the
   * current connection.
   */
  private List<String> validationErrors() {
    List<String> errors = new ArrayList<String>();

    Connection3 conn = this.targetConnection;
    if (conn == null) {
      errors.add("No target connection selected");
    } else {

      // A connection object can outlive its saved entry, so the id is looked up again in the
      // connection manager.
      ConnectionConfig config = (ConnectionConfig) AppWindow.getInstance().getController().getConnectionManager().find(conn.getId());
      if (config == null) {
        errors.add("The target connection set for this import operation is no longer saved in the connection manager. Please select a valid MongoDB target connection.");
      }
    }

    if (tableEntries.isEmpty()) {
      errors.add("No import sources selected");
    }

    for (ImportSource entry : tableEntries) {

      String db = entry.getDatabase();
      String source = entry.getSettings().toString();

      List<String> dbErrors = MongoNameValidator.validateDatabaseName(db);
      for (String e : dbErrors) {
        errors.add(source + ": " + e);
      }            

      List<String> collErrors = MongoNameValidator.validateCollectionName(entry.getCollection());
      for (String e : collErrors) {
        errors.add(source + ": " + e);
      }
      
      Optional<String> connError = MongoNameValidator.checkNamespace(getConnection(), entry.getDatabase(), entry.getCollection());
      connError.ifPresent(e -> {
        errors.add(source + ": " + e);
      });
    }

    return errors;
  }

  /**
   * Builds the task descriptor before the widgets, because the toolbar is created from this.task.
   * A null record gives a descriptor with null id, name and connection.
   */
  private void buildUi(TaskRecord record) {
    this.setLayout(LayoutBuilder.create().build());
    this.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

    UUID id = null;
    String name = null;
    UUID connection = null;

    if (record != null) {
      id = record.getId();
      name = record.getName();
      connection = record.getConnectionId();
    }

    this.task = new TaskDescriptorBuilder()
        .withId(id)
        .withName(name)
        .withConnectionId(connection)
        .withType(ItemType.JSON_IMPORT)
        .withValidator(this::validationErrors)
        .withShell(getShell())
        .withFactory(this::createImportTask)
        .onSaved(r -> {
          DTabItem tab = tabItemHolder.getTab();
          if (WidgetUtils.isAlive(tab)) {
            tab.setText(r.getName());
          }
          this.unsavedChanges = false;
          TabManager.getInstance().registerTab(this, r);
          refreshText();
        })
        .onExecute(() -> {
          List<SourceEntry> entries = buildImportSources();
          int count = entries.size();

          if (TaskLimits.checkLimit(this.getShell(), count, TaskOperation.JOB_EXECUTION)) {
            if (!AppInfo.checkFeature(this.getShell(), Feature.IMPORT_FROM_JSON)) {
              return;
            }

            ColumnScanner.scan(this.getShell(), entries);
            AppWindow.getInstance().runJob(createImportTask(this.task.getName(), false).getRecord(), false);
          }
        })
        .whenDirty(() -> unsavedChanges)
        .onClose(this::close)
        .withTabHolder(tabItemHolder)
        .build();

    Composite toolbarPanel = new Composite(this, SWT.NONE);
    toolbarPanel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
    toolbarPanel.setLayout(LayoutBuilder.create().spacing(8, 5).build());

    TaskToolbar toolbar = new TaskToolbarFactory().get().create(toolbarPanel, SWT.NONE, this.task);
    WidgetUtils.addSeparator(this);

    Composite mainPanel = new Composite(this, SWT.NONE);
    mainPanel.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
    mainPanel.setLayout(LayoutBuilder.create().margins(8, 8, 5, 8).build());

    // The splitter holds editorPanel on top and the source panel below; buildSourcePanel must run
    // after editorPanel exists so the 70/30 weights match these two children in order.
    splitter = new SplitPane(mainPanel, SWT.VERTICAL);
    splitter.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

    editorPanel = new Composite(splitter, SWT.NONE);
    editorPanel.setLayout(LayoutBuilder.create().build());

    toolbar.setEditable(true);
    buildTargetSection(this.editorPanel);
    buildValidationOption(this.editorPanel);
    buildSourceToolbar(this.editorPanel);
    buildSourceTable(this.editorPanel);
    buildSourcePanel(splitter);

    splitter.setWeights(new int[] { 70, 30 });
    splitter.setSashWidth(WidgetUtils.scale(8));

    buildPreviewPanel(this);

    // The tab opens in the showPreview layout.
    showPreview();
  }

  /**
   * Maximizes editorPanel inside the splitter, which hides the splitter's second child, and
   * restores previewPanel's height hint so it takes its natural size below.
   */
  protected void showPreview() {
    splitter.setMaximizedControl(editorPanel);
    ((GridData) previewPanel.getLayoutData()).heightHint = SWT.DEFAULT;
    previewPanel.setVisible(true);
    layout(true, true);
  }

  /**
   * Lets both splitter children show again and collapses previewPanel by giving it a zero height
   * hint and hiding it. Both methods relayout the whole tab so the height change takes effect.
   */
  protected void hidePreview() {
    splitter.setMaximizedControl(null);
    ((GridData) previewPanel.getLayoutData()).heightHint = 0;
    previewPanel.setVisible(false);
    layout(true, true);
  }

  /**
   * Bar at the bottom of the tab; mouse listeners on the panel, bar and label and the collapse
   * button route back to this tab.
   */
  private void buildPreviewPanel(Composite parent) {

    this.previewPanel = new Composite(parent, SWT.NONE);
    this.previewPanel.setLayout(LayoutBuilder.create().margins(8, 8, 0, 8).build());
    this.previewPanel.setLayoutData(LayoutDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());
    this.previewPanel.addMouseListener(new PreviewMouseListener(this));

    Composite barPanel = new Composite(this.previewPanel, SWT.BORDER);
    barPanel.setLayout(LayoutBuilder.create().columns(2).build());
    barPanel.setLayoutData(LayoutDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());
    barPanel.addMouseListener(new TableMouseListener(this));

    Label statusLabel = new Label(barPanel, SWT.NONE);
    statusLabel.setText("Output preview");
    statusLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.CENTER, SWT.CENTER).grab(true, false).build());
    statusLabel.addMouseListener(new PreviewLabelMouseListener(this));

    ToolBar bar = (ToolBar) WidgetFactory.TOOLBAR.create(barPanel);
    ToolItem downToggle = new ToolItem(bar, SWT.PUSH);
    downToggle.setImage(IconLoader.load(IconName.CollapseUp));

    downToggle.addSelectionListener(new CollapseSelectionListener(this));
  }

  /**
   * Second splitter child: a bar with an expand button over the JsonPreview that refreshPreview
   * writes into. The paint listener draws one border edge on the bar.
   */
  private void buildSourcePanel(Composite splitter) {
    Composite panel = new Composite(splitter, SWT.BORDER);
    panel.setLayout(LayoutBuilder.create().build());
    panel.setLayoutData(LayoutDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());

    Composite barPanel = new Composite(panel, SWT.NONE);
    barPanel.setLayout(LayoutBuilder.create().columns(2).margins(0, 0, 0, 1).build());
    barPanel.setLayoutData(LayoutDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());
    barPanel.addMouseListener(new SourceBarMouseListener(this));

    barPanel.addPaintListener((e) -> {
      WidgetUtils.drawBorder(e.gc, barPanel, false, true, false, false);
    });

    Label statusLabel = new Label(barPanel, SWT.NONE);
    statusLabel.setText("Output preview");
    statusLabel.setLayoutData(LayoutDataBuilder.create().align(SWT.CENTER, SWT.CENTER).grab(true, false).build());
    statusLabel.addMouseListener(new SourceLabelMouseListener(this));

    ToolBar bar = (ToolBar) WidgetFactory.TOOLBAR.create(barPanel);
    ToolItem downToggle = new ToolItem(bar, SWT.PUSH);
    downToggle.setImage(IconLoader.load(IconName.ExpandDown));
    downToggle.addSelectionListener(new ExpandSelectionListener(this));

    Composite outputPanel = new Composite(panel, SWT.NONE);
    outputPanel.setLayout(LayoutBuilder.create().build());
    outputPanel.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());

    this.outputPreview = new JsonPreview(outputPanel, SWT.NONE);
    this.outputPreview.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
  }

  /**
   * The operation starts as CHANGE_TARGET when a connection already exists. The label supplier
   * switches it once a target is set and otherwise shows a prompt. The second callback opens a
   * connection picker and keeps the current target on null. The third accepts a drop of exactly
   * one node, and only a ConnectionNode is taken as target.
   */
  private void buildTargetSection(Composite parent) {

    Label targetLabel = new Label(parent, SWT.NONE);
    targetLabel.setText("Target connection");
    targetLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

    this.targetSelectionAction = new TargetDecorator(this);
    this.targetSelector = new TargetSelector(parent,
        (targetConnection != null || getConnection() != null) ? ComponentOperation.CHANGE_TARGET : ComponentOperation.SELECT_TARGET,
        () -> {
          if (targetConnection != null) {
            targetSelector.setOperation(ComponentOperation.CHANGE_TARGET);
            return new StyledString(targetConnection.getConfig().getDisplayName());
          }

          return new StyledString("Select target connection");
        },
        () -> {
          Connection3 conn = AppWindow.getInstance().getController().pickConnection(true);
          if (conn != null) {
            setTargetConnection(conn);
          }
        },
        (list) -> {
          if (list.size() != 1) {
            return;
          }

          DataSourceNode node = (DataSourceNode) list.get(0);
          if (node instanceof ConnectionNode) {
            setTargetConnection(node.getConnection());
          } else {
            MessageDialogs.showInfo(this.getShell(), "Invalid Import Target", "Selected target must be a connection node");
          }
        });

    WidgetUtils.runIfAlive(targetSelector, () -> targetSelector.setDecorator(targetSelectionAction));
  }

  /**
   * Unsubscribes before the field is replaced; in the other order the listener would stay on the
   * old connection and fire onConnectionRemoved for a connection this tab no longer uses. A null
   * connection clears the target and subscribes nothing.
   */
  private void setTargetConnection(Connection3 connection) {
    unsubscribeConnection();
    setConnection(connection);

    this.targetConnection = connection;
    this.refreshText();

    subscribeConnection();

    WidgetUtils.runIfAlive(targetSelector, () -> targetSelector.setDecorator(targetSelectionAction));
    markDirty();
  }

  private void subscribeConnection() {
    if (this.targetConnection != null && this.connectionListener != null) {
      this.targetConnection.addListener(this.connectionListener);
    }
  }

  private void unsubscribeConnection() {
    if (this.targetConnection != null && this.connectionListener != null) {
      this.targetConnection.removeListener(this.connectionListener);
    }
  }

  /**
   * The checkbox starts from the current validateJson value; its listener is where later toggles
   * are handled.
   */
  private void buildValidationOption(Composite parent) {
    Composite panel = new Composite(parent, SWT.NONE);
    panel.setLayoutData(LayoutDataBuilder.create().build());
    panel.setLayout(LayoutBuilder.create().columns(2).build());

    this.validateJsonButton = new Button(panel, SWT.CHECK);
    this.validateJsonButton.setText("&Validate JSON before import");
    this.validateJsonButton.addSelectionListener(new ValidateJsonSelectionListener(this));
    this.validateJsonButton.setSelection(this.validateJson);

    WidgetUtils.setWidgetId(this.validateJsonButton, "checkJson");

    String text = "Check if a file contains valid JSON data before importing. This will slow down the import as the file is scanned twice.\n\nClipboard data will NOT be validated before import.";
    WidgetUtils.createInfoIcon(panel, text);
  }

  /**
   * Each toolbar item forwards to a method of this tab through its own listener class: add file
   * sources, remove selected, paste from clipboard and open the masking editor.
   */
  protected void buildSourceToolbar(Composite parent) {
    WidgetUtils.addSeparator(parent);

    Label label = new Label(parent, SWT.NONE);
    label.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
    label.setText("Select JSON sources to import:");
    label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));

    ToolBar requestToolbar = (ToolBar) WidgetFactory.TOOLBAR.create(parent);

    ToolItem addSource = new ToolItem(requestToolbar, SWT.PUSH);

    addSource.setImage(IconLoader.load(IconName.Add));
    addSource.setText("Add source");
    addSource.setToolTipText("Add Source Files...");
    addSource.addSelectionListener(new AddSourceListener(this));

    ToolItem removeSource = new ToolItem(requestToolbar, SWT.PUSH);
    removeSource.setImage(IconLoader.load(IconName.Remove));
    removeSource.setText("Remove source");
    removeSource.setToolTipText("Remove Selected JSON Sources");
    removeSource.addSelectionListener(new RemoveSourceListener(this));

    WidgetUtils.addSeparator(requestToolbar);

    ToolItem addFromClipboard = new ToolItem(requestToolbar, SWT.PUSH);
    addFromClipboard.setImage(IconLoader.load(IconName.Paste));
    addFromClipboard.setText("Paste from clipboard");
    addFromClipboard.setToolTipText("Get JSON from Clipboard");
    addFromClipboard.addSelectionListener(new PasteSourceListener(this));

    ToolItem maskFields = new MaskingToolItem(this, requestToolbar, SWT.PUSH, requestToolbar);
    maskFields.setImage(IconLoader.load(IconName.DataMasking));
    maskFields.setText("Open field masking editor");
    maskFields.addSelectionListener(new MaskingSelectionListener(this));
    maskFields.setEnabled(true);
  }

  /**
   * Needs exactly one selected row: none shows a hint and two or more does nothing. A unit with no
   * mapping gets a preview run first. The dialog is stored so that later refreshPreview calls can
   * take their output sink from it.
   */
  final void openMaskingEditor() {
    List<Integer> selected = this.sourceTable.getSelectedIndices();
    if (selected.size() == 0) {
      MessageDialogs.showInfo(getShell(), "JSON Import - Data Masking", "Please select a JSON source first");
      return;
    } else if (selected.size() != 1) {
      return;
    }

    Integer selectedIndex = selected.get(0);
    ImportSource selectedEntry = this.tableEntries.get(selectedIndex);
    DataMaskingUnit unit = selectedEntry.getMaskingUnit();

    if (unit.getMapping() == null) {
      refreshPreview();
    }

    maskingDialog = new MaskingEditorDialog(getShell(), unit);
    maskingDialog.open();
  }

  /**
   * Row edits in the table call markDirty, and the table's remove request goes to
   * removeSelectedSources; every selection change reruns the preview.
   */
  protected void buildSourceTable(Composite parent) {

    this.sourceTable = new SourceTable(parent,
        this.tableEntries,
        this::markDirty, this::removeSelectedSources);
    this.sourceTable.addFocusListener(new TableFocusListener(this));

    this.sourceTable.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
    this.sourceTable.addSelectionChangedListener(e -> refreshPreview());
  }

  /**
   * Entries are built for all rows so that entries.get(index) lines up with
   * tableEntries.get(index). An empty table clears the preview. A selection other than exactly one
   * row leaves the previous preview in place.
   */
  private void refreshPreview() {
    List<Integer> indices = this.sourceTable.getSelectedIndices();    
    List<SourceEntry> entries = buildImportSources();

    if (entries.isEmpty()) {      
      this.outputPreview.clear();      
      return;
    }

    if (indices.size() != 1) {
      return;
    }

    Integer index = indices.get(0);
    ImportSource source = this.tableEntries.get(index);
    SourceEntry entry = entries.get(index);

    SourceReader reader = new SourceReader(entry.getSettings(), 10);
    ResultSink sink = new ResultSink();

    List renaming = new ArrayList();
    DataMaskingUnit maskingUnit = entry.getSpec().getMaskingUnit();
    SourceCollectionRef collection = maskingUnit.getMapping();
    // Masked field names are passed to the writer only when column scanning is enabled and the
    // unit has a mapping; otherwise the list stays empty.
    if (ColumnScanner.isEnabled() && collection != null) {
      renaming = collection.getMaskedFields();
    }


    MaskingDocumentWriterBuilder writer = MaskingDocumentWriterBuilder
        .create(sink, renaming, maskingUnit.getSession());
    
    // With a masking dialog open before, its result, when present, becomes the writer's sink, and
    // an empty result falls back to keeping the session; without a dialog the session is kept.
    if (maskingDialog != null) {
      ((Optional<HighlightableEditor>) this.maskingDialog.getMaskingResult()).ifPresentOrElse(writer::withSink, writer::withKeepSession);
    } else {
      writer.withKeepSession();
    }

    ImportWorker worker = new ImportWorker(reader, writer.build());
    
    // A newer preview of the same source replaces the stored worker, so only the latest one can be
    // cancelled on removal.
    this.importTasks.put(source, worker);
    worker.setCallback(new WorkerCallback(new MaskingCompletionListener(
        this, sink, source, index)));

    this.outputPreview.setLoading(true);
    // The worker runs off the UI thread in the common fork-join pool; the loading state is set
    // first, and MaskingCompletionListener receives the sink, source and row index when the worker
    // finishes.
    CompletableFuture.runAsync(worker);
  }

  /**
   * Opens a multi-select file dialog and adds one row per file, all in OVERWRITE_EXISTING mode.
   * Cancelling or choosing nothing returns before the table is touched or marked dirty.
   */
  final void addFileSources() {
    AppWindow.getInstance().applyViewState(this.getShell());
    List<File> files = (new FileDialogBuilder(this.getShell(), "Select Source File")
        .withFilters(FileDialogFilters.JSON_FILES, FileDialogFilters.ALL_FILES, FileDialogFilters.TEXT_FILES))
        .openMulti();

    if (files.isEmpty()) {
      return;
    }

    List<ImportSource> newEntries = new ArrayList<>(files.size());

    for (File file : files) {


      Path path = file.toPath().normalize();

      // The parent directory names the database only when the path has more than two elements. For
      // /data/shop/orders.json the count is 3, so db is "shop" and coll is "orders"; for
      // /orders.json, db is empty. Non-empty defaults replace both derived names.
      String db = path.getNameCount() > 2 ? path.getName(path.getNameCount() - 2).toString() : "";
      if (!Strings.isNullOrEmpty(this.defaultDatabaseName)) {
        db = this.defaultDatabaseName;
      }      

      String coll = path.getName(path.getNameCount() - 1).toString();
      // Only a lowercase ".json" suffix is cut; "orders.JSON" stays as the collection name.
      if (coll.endsWith(".json")) {
        coll = coll.substring(0, coll.length() - ".json".length());
      }
     
      if (!Strings.isNullOrEmpty(this.defaultCollectionName)) {
        coll = this.defaultCollectionName;
      }

      ImportSource entry = new ImportSource(
          ExportSettings.fromPath(path),
          db,
          coll,
          this.targetConnectionId,
          InsertMode.OVERWRITE_EXISTING);
      newEntries.add(entry);
      bindMaskingSettings(entry.getMaskingUnit());
    }

    this.tableEntries.addAll(newEntries);
    this.sourceTable.refresh();

    markDirty();
  }

  /**
   * Reads the clipboard once into a new row with the default names or empty strings. Per the info
   * text, this kind of source is not validated before import.
   */
  final void addClipboardSource() {
    AppWindow.getInstance().applyViewState(this.getShell());
    ImportSource newEntry = new ImportSource(
        ClipboardReader.readClipboard(this.getShell().getDisplay()),
        Strings.nullToEmpty(this.defaultDatabaseName), 
        Strings.nullToEmpty(this.defaultCollectionName), 
        this.targetConnectionId, 
        InsertMode.OVERWRITE_EXISTING);
    bindMaskingSettings(newEntry.getMaskingUnit());
    
    this.tableEntries.add(newEntry);
    this.sourceTable.refresh();

    markDirty();
  }

  /**
   * Does nothing with no selection or when the user declines the confirmation.
   */
  final void removeSelectedSources() {
    AppWindow.getInstance().applyViewState(this.getShell());
    List<Integer> selected = this.sourceTable.getSelectedIndices();
    if (selected.isEmpty()) {
      return;
    }

    boolean confirmed = MessageDialogs.confirm(getShell(), "Remove JSON source",
        "This action will permanently delete the selected JSON sources.\n\nAre you sure you want to proceed?");

    if (!confirmed) {
      return;
    }

    // The running worker of each selected source is cancelled before its row goes away.
    for (Integer index : selected) {
      ImportSource source = this.tableEntries.get(index);
      ImportWorker task = this.importTasks.get(source);
      if (task != null && task.isRunning() && !task.isDone()) {
        task.cancel();
      }

      this.importTasks.remove(source);
    }

    // Removing from the highest index down keeps the lower indices valid. For example, a selection
    // of [1, 3] removes row 3 and then row 1. intValue selects List.remove(int) rather than
    // remove(Object).
    selected.sort(Collections.reverseOrder());
    selected.forEach(i -> this.tableEntries.remove(i.intValue()));

    this.sourceTable.refresh();
    markDirty();
  }
  
  /**
   * Builds one SourceEntry per row in table order; every entry shares the same target id and the
   * current validateJson flag.
   */
  final List<SourceEntry> buildImportSources() {
    List<SourceEntry> entries = new ArrayList<>();

    UUID targetId = this.targetConnection == null ? this.targetConnectionId : this.targetConnection.getId();

    for (ImportSource source : this.tableEntries) {
      SourceEntry entry = new SourceEntry(this.validateJson, new SourceSpec(targetId, source.getDatabase(),
          source.getCollection(), source.getInsertMode()).withMaskingUnit(source.getMaskingUnit()), source.getSettings());

      entries.add(entry);
    }
    
    return entries;
  }

  /**
   * Replaces the job's entries with a fresh copy of the rows each time, so the record reflects the
   * table as it is now; the job is committed only when saveTask is true.
   */
  private TaskRecord createImportTask(String taskName, boolean saveTask) {

    this.importJob.setEntries(new ArrayList<>(buildImportSources()));

    if (saveTask) {
      this.importJob.commit();
    }

    return new TaskRecord(taskName, this.importJob.getDescriptor());
  }

  /**
   * Runs from the connection listener; it drops the reference and refreshes the selector decorator
   * but does not mark the tab dirty.
   */
  private void onConnectionRemoved() {
    unsubscribeConnection();
    this.targetConnection = null;

    WidgetUtils.runIfAlive(targetSelector, () -> targetSelector.setDecorator(targetSelectionAction));
  }

  /**
   * Clean tabs may always close. For a dirty tab, a first-button result from SaveTaskDialog allows
   * closing; any other result allows it only if unsavedChanges has been cleared meanwhile, for
   * example by the onSaved callback.
   */
  @Override
  public boolean confirmDiscard() {
    if (this.unsavedChanges) {

      WidgetUtils.bringToFront(this);

      boolean saveChanges = new SaveTaskDialog(this.getShell(), this.task).open() == 0;
      if (saveChanges) {
        return true;
      }

      return !this.unsavedChanges;
    }

    return true;
  }

  /**
   * Passing true skips the discard prompt. The listener is removed before the tab item is
   * disposed, so the target connection stops calling back into this tab.
   */
  @Override
  public boolean close(boolean confirmed) {
    if (!confirmed && !confirmDiscard()) {
      return false;
    }

    unsubscribeConnection();
    tabItemHolder.getTab().dispose();
    return true;
  }

  /**
   * Masking units call this; it redraws rows, reruns the preview for the selected row and marks
   * the tab dirty.
   */
  @Override
  public void onChange(Object source) {
    sourceTable.refresh();
    refreshPreview();   
    markDirty();
  }

  @Override
  public TaskDescriptor getTask() {
    return this.task;
  }

  /**
   * Writes the keys the restoring constructor reads: tableEntries, unsavedChanges, taskName,
   * taskId, importJobId and targetConnectionId. The two task keys and targetConnectionId are
   * written only when non-null.
   */
  public ImportState captureState() {
    ImportState state = new ImportState();

    // The table is refreshed without marking the tab dirty, so the flag written below is the
    // current one.
    this.sourceTable.refresh();

    writeTableEntries(state);
    saveDirtyFlag(state);

    if (this.task.getName() != null) {
      state.put("taskName", this.task.getName());
    }

    if (this.task.getId() != null) {
      state.put("taskId", this.task.getId());
    }

    state.put("importJobId", this.importJob.getId());

    if (this.targetConnection != null) {
      state.put("targetConnectionId", this.targetConnection.getId());
    }

    writeConnectionInfo(state);

    return state;
  }

  /**
   * Each row is stored as the map from ImportSource.toMap; a null list is written as an empty one.
   */
  private void writeTableEntries(ImportState state) {
    ArrayList<Map<String, Object>> items = new ArrayList<>();

    if (this.tableEntries != null) {
      this.tableEntries.forEach(entry -> items.add(entry.toMap()));
    }

    state.put("tableEntries", items);
  }

  private void saveDirtyFlag(ImportState state) {
    state.put("unsavedChanges", this.unsavedChanges);
  }

  /**
   * Rows are rebuilt with ImportSource.fromMap and bound to this tab's masking listener, and the
   * job's entries are filled to match, before any connection is restored.
   */
  private void restoreTableEntries(ImportState state) {
    for (Map<String, Object> itemMap : (List<Map<String, Object>>) state.get("tableEntries")) {
      ImportSource entry = ImportSource.fromMap(itemMap);
      this.tableEntries.add(entry);
    }
    
    for (ImportSource entry : this.tableEntries) {
      bindMaskingSettings(entry.getMaskingUnit());
    }

    this.sourceTable.refresh();
    this.importJob.setEntries(new ArrayList<>(buildImportSources()));
  }

  /**
   * The unit calls back through onChange. Each call also adds a dispose listener that detaches the
   * tab from that unit when the tab is disposed.
   */
  private void bindMaskingSettings(DataMaskingUnit maskingUnit) {
    maskingUnit.addListener(this);
    addDisposeListener(e -> maskingUnit.removeListener(this));
  }

  private void restoreDirtyFlag(ImportState state) {
    this.unsavedChanges = (Boolean) state.get("unsavedChanges");
  }

  /**
   * Does nothing without a target connection; otherwise it passes that connection to the window's
   * openIndexFor.
   */
  @Override
  public void onSave() {
    if (this.targetConnection == null) {
      return;
    }

    AppWindow.getInstance().openIndexFor(this.targetConnection);
  }

  /**
   * Returns a fresh capture, which also refreshes the table.
   */
  @Override
  public PropertyBag getState() {
    // Calling this calls captureState, so it returns the same keys as captureState.
    return captureState();
  }
}
