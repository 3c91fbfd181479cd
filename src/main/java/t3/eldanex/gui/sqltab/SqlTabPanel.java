/*
 * Hosts a SQL editor tab that parses either the statement at the caret or the single selected
 * statement, turns it into a query object, and shows the result documents, the SQL text,
 * equivalent generated code and a query plan in a results tab folder. The constructor builds the
 * widgets from top to bottom: the selector row, the toolbar, then a vertical split with the editor
 * above the results. That order matters, because later steps read the selector, proposal provider,
 * toolbar items and hint bar made by earlier ones. A run stores its query in currentResult, and
 * showResults reads it either directly or, for aggregations, on a worker thread that opens the
 * cursor and then builds the results panel through a runIfAlive callback. The editor text can be
 * kept as a bookmark through the bookmark manager or as a file through scriptPath, scriptSaved and
 * scriptModified. toProperties writes the keys that the restoring constructor reads back.
 */
package t3.eldanex.gui.sqltab;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.mongodb.client.MongoCursor;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.query.QueryTab;
import t3.eldanex.gui.query.ToolbarState;
import t3.eldanex.gui.query.SaveQueryDialog;
import app.eldanex.gui.DatabaseInfoBar;
import app.eldanex.gui.AbstractDatabaseInfoBar;
import app.eldanex.gui.ObjectKind;
import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.codegen.CodeGenPanel;
import t3.eldanex.gui.codegen.CodeOrigin;
import t3.eldanex.gui.editor.HintBar;
import t3.eldanex.gui.editor.binding.ToolItemBinder;
import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.bookmark.RecentFiles;
import t3.eldanex.gui.bookmark.ToolTab;
import t3.eldanex.gui.scripts.ScriptHost;
import t3.eldanex.gui.tour.SqlTipWindow;
import t3.eldanex.mongodb.sql.completion.ProposalProvider;
import t3.eldanex.mongodb.sql.completion.ProposalSource;
import t3.utils.NamedThread;
import t3.utils.FileType;
import t3.utils.analytics.ActivityLogger;
import app.utils.connman.Connection3;
import t3.utils.docking.BaseTabFolder;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.LoadingPanel;
import t3.utils.docking.SplitPane;
import t3.utils.docking.WidgetFactory;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.ConnectionBoundEditor;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ToolBarHost;
import t3.utils.PageResult;
import t3.utils.NoFilter;
import t3.utils.ConnectionEventListener;
import t3.utils.RecentAction;
import t3.utils.TextUtils2;
import t3.utils.docsview.DocsProvider;
import t3.utils.docsview.DocsViewBase;
import t3.utils.docsview.DocsViewKind;
import t3.utils.docsview.results.DocsResultsView;
import t3.utils.docsview.DuplicateCollectionListener;
import t3.utils.docsview.DocsViewPanel;
import t3.utils.editor.AnalysisService;
import t3.utils.editor.HighlightableEditor;
import t3.utils.explain.ExplainMode;
import t3.utils.explain.plan.QueryPlanView;
import t3.utils.export.ExportOptions;
import t3.utils.HelpLinks;
import t3.utils.AppInfo;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.gui.CompareSelectionListener;
import t3.utils.gui.TasksSelectionListener;
import t3.utils.gui.TabLevel;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.popups.PopupType;
import t3.utils.gui.dialogs.popups.PopupNotifier;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.NamedItem;
import t3.utils.parse.ParseError;
import t3.utils.state.ParamMap;
import t3.utils.state.PropertyBag;
import t3.utils.query.tabs.QueryActionSource;
import t3.utils.queries.manager.dialog.QueryManagerDialog;
import t3.utils.query.tabs.QueryManagerTab;
import t3.utils.query.tabs.TabTitleFormat;
import t3.utils.query.model.AggregateQuery;
import t3.utils.query.model.QueryBase;
import t3.utils.query.model.QueryDescription;
import t3.utils.settings.AppSettings;
import t3.utils.settings.ChangeListener;
import t3.utils.settings.SettingKey;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutBinder;
import t3.utils.shortcuts.ShortcutHints;
import t3.utils.shortcuts.ShortcutRegistry;
import t3.utils.Feature;
import t3.utils.TabNavigation;
import t3.utils.NavigationType;
import t3.utils.sql.parser.SqlStatementList;
import t3.utils.sql.parser.SqlStatement;
import t3.utils.sql.parser.SqlNames;
import t3.utils.sql.parser.errors.SingleStatementException;
import t3.utils.sql.parser.session.SqlConnectionInfo;
import t3.utils.sql.parser.session.SqlSession;

/**
 * The GUI to run sql queries.
 *
 * <p>
 * A DatabaseInfoBar at the top displays the selected database and collection.
 * </p>
 * 
 */
public final class SqlTabPanel extends ConnectionBoundEditor
    implements QueryTab, ScriptHost, ToolBarHost, PageResult, ConnectionEventListener,
    RecentAction, DuplicateCollectionListener, CompareSelectionListener,
    TasksSelectionListener {

  private static final String SQL_TAB_KEY = "SqlTab";

  /**
   * Prefix passed to setTitle; showCollectionName appends the database label and, with qualified
   * names on, the collection label, e.g. "SQL: " then "shop" then ".orders".
   */
  private final String SQL_PREFIX = "SQL" + ": ";
  /**
   * The same folder object as resultsTabs: buildResultsTabs stores it here and returns it, and the
   * constructor keeps that return value in resultsTabs.
   */
  protected BaseTabFolder resultsFolder;
  private DatabaseInfoBar sourceSelector;

  /**
   * Static, so every SqlTabPanel shares this one history listener; runQuery adds each statement it
   * runs, and the query manager dialog receives it for history mode.
   */
  private static SlotComboListener queryHistory = SlotComboListener.getInstance();

  static final BookmarkManager bookmarkManager = BookmarkManager.CHARTS;

  private ToolItem newItem;
  ToolItem loadItem;
  ToolItem saveItem;
  private ToolItem historyItem;

  /**
   * Main window used for the docs controller, for opening documents and collection tabs, and for
   * refreshing views after an export.
   */
  final AppWindow appWindow;
  CodeGenPanel codePanel;

  private HighlightableEditor sqlEditorPanel;

  /**
   * Assigned once in the constructor. Focus traversal, getResultsFolder and results-index
   * persistence all work on this folder.
   */
  private final BaseTabFolder resultsTabs;
  CTabItem resultsTab;

  /**
   * Holds the stacked result views; docsLayout.topControl picks which one shows.
   */
  private Composite docsContainer;

  /**
   * topControl is queryResults for QueryDescription results, a LoadingPanel while an aggregation
   * opens its cursor, and aggregatePlaceholder once that attempt ends.
   */
  private StackLayout docsLayout;

  /**
   * Replaced on every aggregate result by showAggregateResults, which disposes the previous panel;
   * null until the first aggregation succeeds.
   */
  private DocsResultsView aggregateResults;

  private DocsViewPanel queryResults;

  /**
   * Parent of aggregateResults; the placeholder stays in docsContainer while the panel inside it
   * is swapped.
   */
  private Composite aggregatePlaceholder;

  /**
   * Shows the SQL text of the latest run in the "SQL Query" results tab.
   */
  private HighlightableEditor queryTextPanel;

  private CTabItem explainTab;

  QueryPlanView explainPanel;

  /** the query of the last run statement */
  private QueryBase currentResult = null;
  /**
   * Set once showResults has displayed or started loading currentResult; executeQuery clears it,
   * so a second showResults call for the same run returns early instead of running the query
   * again.
   */
  private boolean resultsPending;
  /**
   * Start of the latest aggregate run; the loading panel starts from it, and the worker's callback
   * copies it into the result timings.
   */
  private LocalDateTime lastRunTime;


  /**
   * Backing file of the script, or null when the text is not tied to a file; the title marker and
   * hasUnsavedChanges depend on it.
   */
  private String scriptPath = null;
  /**
   * File-backed flag; setFilePath resets the toolbar state to the path only while this is true.
   */
  private boolean scriptSaved = false;
  /**
   * Dirty flag; while scriptPath is set it adds an asterisk to the tab title, and it is persisted
   * by writeScriptState.
   */
  private boolean scriptModified = false;

  /**
   * Set by explainQuery and cleared by runQuery; saved with the tab state and read back on
   * restore.
   */
  boolean explainMode = false;

  /**
   * Entry point for creating a SqlTabPanel, this method wraps the constructor
   * by creating one and calling {@link #finishCreate()} afterwards to handle additional
   * post-creation logic.
   */
  public static SqlTabPanel create(Composite parent, int style, Connection3 connInfo,
      String dbName, String colName, AppWindow appWindow, DTabItem dti) {
    // Passes restoring = false so the feature tour may run, then finishCreate runs the inherited
    // initialize once the whole widget tree exists.
    SqlTabPanel stp = new SqlTabPanel(parent, style, connInfo, dbName, colName, appWindow, dti, false);
    stp.finishCreate();
    return stp;
  }

  private SqlTabPanel(Composite parent, int style, Connection3 connInfo, String dbName,
      String colName, AppWindow wbot, DTabItem dti, boolean restoring) {
    super(parent, style, connInfo);

    // The restore path passes the stored database string; storeConnectionInfo writes an empty
    // string instead of null, so this check passes for tabs saved without a database.
    Preconditions.checkNotNull(dbName, "database");
    Preconditions.checkNotNull(wbot, "app window");

    dti.setControl(this);
    // Must exist before buildEditor: the starter text set there fires the modify listener, whose
    // setDirty(true) reaches toolbarState.markModified.
    this.toolbarState = new ToolbarState(this, dti);
    this.setTitle(SQL_PREFIX);
    this.appWindow = wbot;
    // Starts from the global auto-proposal setting; a restored tab may override it from its own
    // properties.
    showProposals = AppSettings.getInstance().isAutomaticProposals();

    setLayout(LayoutBuilder.create().build());
    // Registers with the connection tree and unregisters on dispose, so a closed tab does not stay
    // registered.
    AppWindow.getInstance().getConnectionTree().register(this);
    addDisposeListener(e -> AppWindow.getInstance().getConnectionTree().unregister(this));

    // Creates sourceSelector, which createQueryProvider below reads for the current collection.
    buildCollectionRow(this, dbName, colName);

    WidgetUtils.applyTheme(this);

    // Creates runItem and explainItem, which refreshToolbarIcons needs later in this constructor.
    buildToolBar(this);

    SplitPane sash = new SplitPane(this, SWT.VERTICAL | SWT.SMOOTH);


    sash.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());


    // Built before buildEditor because the editor receives this provider for content assist.
    proposalProvider = new ProposalProvider(createQueryProvider(), showProposals);


    buildEditor(sash, colName);

    editorContainer = new Composite(sash, SWT.NONE);

    editorContainer.setLayout(
        LayoutBuilder.create().margins(8, 8, 0, 8).build());

    resultsTabs = buildResultsTabs(editorContainer);

    resultsTabs.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
    resultsTabs.addSelectionListener(new ResultsSelectionListener(this));

    // Weights split the height 2:3 between editor and results, e.g. about 200 and 300 pixels of a
    // 500-pixel split, not counting the sash.
    sash.setWeights(new int[] {2, 3});
    sash.setSashWidth(WidgetUtils.scale(8));

    // Puts the caret in the SQL editor, which for a starter script sits after "select *".
    WidgetUtils.runIfAlive(sqlEditorPanel, (Runnable) sqlEditorPanel::setFocus);

    // Clears the dirty flag that the starter text set through the modify listener, so a new tab
    // does not open as modified.
    setDirty(false);


    refreshToolbarIcons();

    // Reapplies toolbar tooltips when the changed settings include shortcutManager, so the shown
    // shortcut keys follow rebinding; runIfAlive skips the update once this tab is disposed.
    final ChangeListener shorlistener = settings -> {
      WidgetUtils.runIfAlive(SqlTabPanel.this, (Runnable) () -> {
        if (settings.contains("shortcutManager")) {
          refreshToolbarIcons();
        }
      });
    };

    // The listener is global, so the dispose listener below removes it again when the tab closes.
    AppSettings.getInstance().addChangeListener(shorlistener);
    addDisposeListener(e -> {
      AppSettings.getInstance().removeChangeListener(shorlistener);
    });

    dti.setShowClose(true);
    dti.setControl(this);

    bindCollectionListener();

    // Needs hintBar, which buildEditor created.
    initHelpers();
    // A restored tab never shows the tour; only tabs made through create can.
    if (!restoring) {
      showFeatureTour();
    }
  }

  /**
   * Show feature tour at the first startup of SQL query tab
   */
  private void showFeatureTour() {
    // Stops before showing anything when the FeatureTour setting equals the compared value, or
    // when the per-store flag for this tab's tour is already 1.
    if (AppSettings
        .getInstance().get(SettingKey.FeatureTour).equals("A")) {
      return;
    }
    if (AppSettings.getInstance()
        .getStore().getInt("feature_tour_sql_tab") == 1) {
      return;
    }
    // The flag is written before the tip window opens, so any later SQL tab sees 1 and skips the
    // tour.
    AppSettings.getInstance()
    .getStore().putInt("feature_tour_sql_tab", 1);

    SqlTipWindow.createInstance(getShell());

    SqlTipWindow.getInstance().showWelcomeTip();

    // Attaches a shell resize listener built with this tab, registered only when the tour is
    // actually shown.
    getShell().addControlListener(new ShellResizeListener(this));

    // Tips are registered with indices 0 to 4, each pairing a runnable that shows the tip with the
    // widget it targets; the first and last have null as their widget.
    SqlTipWindow.getInstance().addTip(0, () -> {
      SqlTipWindow.getInstance().showWelcomeTip();
    }, null);

    SqlTipWindow.getInstance().addTip(1, () -> {
      // Tip 1 targets editorHost, tip 2 the toolbar and tip 3 editorContainer, all built by the
      // constructor before this method runs.
      SqlTipWindow.getInstance().showEditorTip(this.editorHost);
    }, this.editorHost);


    SqlTipWindow.getInstance().addTip(2, () -> {
      SqlTipWindow.getInstance().showToolbarTip(this.toolBar);
    }, this.toolBar);


    SqlTipWindow.getInstance().addTip(3, () -> {
      SqlTipWindow.getInstance().showResultsTip(this.editorContainer);
    }, this.editorContainer);

    SqlTipWindow.getInstance().addTip(4, () -> {
      SqlTipWindow.getInstance().showFinalTip();
    }, null);

  }

  /**
   * Build the editor area.
   *
   * @param parent the composite to build editor into
   * @param collection the collection to insert into a newly created script
   */
  private void buildEditor(Composite parent, String collection) {
    // The wrapper holds editorHost; editorHost holds the editor and, below it, the hint bar.
    Composite wrapper = new Composite(parent, SWT.NONE);
    wrapper.setLayout(LayoutBuilder.create().spacing(8, 0).build());

    editorHost = new Composite(wrapper, SWT.NONE);
    editorHost.setLayout(LayoutBuilder.create().spacing(1, 1).build());
    editorHost.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
    editorHost.addPaintListener(e -> WidgetUtils.paintBackground(e.gc, editorHost));

    // The editor uses SQL analysis and the proposal provider made in the constructor, so
    // completions query the SqlSession behind that provider.
    sqlEditorPanel = new HighlightableEditor(editorHost, SWT.NONE, AnalysisService.SQL, 6, proposalProvider);
    sqlEditorPanel.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
    sqlEditorPanel.addModifyListener(new EditorChangeListener(this));
    setControlId(sqlEditorPanel, "sqlEditor");

    hintBar = new HintBar(editorHost, sqlEditorPanel, 10);

    // Parsing, selection checks, bookmark building and the shortcut bindings all work on this
    // StyledText directly, not on the editor wrapper.
    sqlText = sqlEditorPanel.getSourceViewer().getTextWidget();
    // Every edit marks the script dirty, adding the title asterisk for file-backed scripts and
    // marking the toolbar state modified, then refreshes the toolbar icons.
    sqlText.addModifyListener(e -> {
      setDirty(true);
      refreshToolbarIcons();
    });

    ShortcutRegistry sr = createShortcuts();

    // Binds run, explain and new-script actions from createShortcuts to the SQL text widget.
    ShortcutBinder.bind(sqlText, sr);


    sqlText.addSelectionListener(new CaretSelectionListener(this));

    // A non-blank collection produces a starter query. Names that SqlNames.isPlain accepts go in
    // as they are, others in brackets: "orders" gives "select *\nfrom orders;\n".
    if (!StringUtils.isBlank(collection)) {
      String collectionTarget =
          SqlNames.isPlain(collection) ? collection : ("[" + collection + "]");
      sqlText.setText("select *\n" + "from " + collectionTarget + ";\n");
      // Caret offset 8, the length of "select *", leaves the cursor just after the asterisk, ready
      // to replace it with field names.
      sqlText.setCaretOffset("select *".length());
    }

    Menu menu = sqlEditorPanel.getContextMenu();


    // The listener gets the menu itself so it can change the context menu's items each time it
    // opens.
    menu.addMenuListener(new EditorMenuListener(this, menu));

  }

  /**
   * Creates the proposal source backed by a new SQL session for the current connection.
   */
  private ProposalSource createQueryProvider() {
    // The session starts from null and then gets the current connection, database and selector
    // collection. It is kept in connectionHolder so reloadSource can point it at new values
    // instead of building a new provider.
    connectionHolder = new SqlSession(null);
    connectionHolder.setConnection(
        new SqlConnectionInfo(getConnection(), getDatabaseName(), sourceSelector.getCollection()));
    return new ProposalSource(connectionHolder);
  }

  public DatabaseInfoBar getSourceSelector() {
    return sourceSelector;
  }

  public void reloadSource() {
    // An existing session is pointed at the current connection, database and collection; without
    // one, a new provider is built and handed to the editor.
    if (connectionHolder != null) {
      connectionHolder.setConnection(
          new SqlConnectionInfo(getConnection(), getDatabaseName(), sourceSelector.getCollection()));
    } else {
      proposalProvider = new ProposalProvider(createQueryProvider(), showProposals);
      sqlEditorPanel.setContentAssistProcessor(proposalProvider);
    }
  }


  /**
   * Restoring constructor: the connection argument is null and restoring = true, so no tour is
   * shown. State is filled in from props afterwards, and the connection comes later through
   * runWithConnection.
   */
  SqlTabPanel(SqlTabProperties props, ParamMap params) {
    this((Composite) params.get("parent"), (Integer) props.get("style"), null,
        (String) props.get("connectionInfo.database"), (String) props.get("connectionInfo.collection"),
        (AppWindow) params.get("appWindow"), (DTabItem) params.get("tabItem"), true);
    // Runs finishCreate, as create does, before any saved state is applied.
    initRestored();
    // The index follows the tab order made by buildResultsTabs: 0 Result, 1 SQL Query, 2 Query
    // Code, 3 Explain.
    restoreResultsIndex(props);

    restoreTabState(props);
    // Restores the text, file path and flags; see restoreDocumentState for why their order
    // matters.
    restoreDocumentState(props);

    // When the key is absent, the value read from the global setting in the constructor stays.
    if (props.get("showAutomaticProposals") != null) {
      showProposals = (Boolean) props.get("showAutomaticProposals");
      proposalProvider.setAutoShow(showProposals);
    }

    // Updates the hint bar toggle to match showProposals after the possible override above.
    proposalsToggleRunner.run();
    // Once a connection is available, the selector reloads with it and the SQL session is pointed
    // at it, so completions use the restored connection.
    runWithConnection(props, (java.util.function.Consumer<Connection3>) conn -> {
      sourceSelector.reload(conn);
      getParent().redraw();
      reloadSource();
    });
  }

  @Override
  public void showCollectionName(String collectionName) {

    DTabItem tabItem = getTabItem();
    // Nothing is updated when the tab item is already gone.
    if (WidgetUtils.isDisposed(tabItem)) {
      return;
    }

    // Builds title + database label, plus "." and the collection label when qualified names are on
    // and a collection is given, e.g. "SQL: " + "shop" + ".orders".
    StyledString text = new StyledString();
    text.append(this.getTitle());
    text.append(Connection3.databaseLabel(getConnection(), getDatabaseName()));
    if (AppSettings.getInstance().isQualifiedNames() && !Strings.isNullOrEmpty(collectionName)) {
      text.append(".");
      text.append(Connection3.collectionLabel(getConnection(), getDatabaseName(), collectionName));
    }

    tabItem.setStyledText(text);
    tabItem.setDescription(text);
    // For a script with a file path, refreshScriptState then sets the tab text to the file name,
    // with an asterisk while modified, replacing the label built above.
    refreshScriptState();
  }

  /**
   * Build the row with the database and collection selector.
   *
   * @param parent the composite to build into
   * @param dbName the database to select
   * @param collectionName the collection to select
   */
  private void buildCollectionRow(Composite parent, String dbName, String collectionName) {
    Composite targetBar = new Composite(parent, SWT.NONE);
    targetBar.setLayout(LayoutBuilder.create().margins(8, 8, 5, 5).build());
    targetBar.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());

    // getOrCreate builds the selector for the given database and collection on this connection,
    // with COLLECTION as the kind of object selected.
    sourceSelector =
        DatabaseInfoBar.getOrCreate(targetBar, getConnection(), dbName, collectionName, ObjectKind.COLLECTION,
            Optional.empty());
    sourceSelector.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
  }


  /**
   * Build the tool bar above the editor area.
   *
   * @param parent the composite to build into
   */
  private void buildToolBar(Composite parent) {
    Composite panel = new Composite(parent, SWT.NONE);
    panel.setLayoutData(LayoutDataBuilder.create().grab(true, false).build());
    // Six-column row; the toolbar sits at its start, centred vertically.
    panel.setLayout(LayoutBuilder.create().columns(6).margins(0, 0).spacing(8, 5).build());

    toolBar = (ToolBar) WidgetFactory.TOOLBAR.create(panel);
    toolBar.setLayoutData(LayoutDataBuilder.create().align(SWT.BEGINNING, SWT.CENTER).build());

    // Icon and tooltip for run and explain are set by refreshToolbarIcons, so they can be rebuilt
    // when shortcuts change.
    runItem = new ToolItem(toolBar, SWT.PUSH);
    runItem.setText("Run statement");

    runItem.addSelectionListener(new RunSelectionListener(this));

    WidgetUtils.addSeparator(toolBar, 4);

    explainItem = new ToolItem(toolBar, SWT.PUSH);
    explainItem.setText("Explain statement");
    explainItem.addSelectionListener(new ExplainSelectionListener(this));

    WidgetUtils.addSeparator(toolBar);

    newItem = new ToolItem(toolBar, SWT.PUSH);
    newItem.setText("New");
    newItem.setImage(IconLoader.load(IconName.DocumentAdd));
    ShortcutHints.setToolTip(newItem, "New query", Action2.SQL_NEW_SCRIPT);
    newItem.addSelectionListener(new NewScriptSelectionListener(this));

    WidgetUtils.addSeparator(toolBar, 4);

    // The save and load menus are parented to the shell, not to this tab, so dispose listeners
    // destroy them together with the tab.
    Menu saveMenu = new Menu(getShell(), SWT.POP_UP);
    addDisposeListener(e -> saveMenu.dispose());

    WidgetUtils.registerMenu(toolBar, saveMenu);

    saveMenu.addMenuListener(new SaveMenuListener(this, saveMenu));

    Menu loadMenu = new Menu(getShell(), SWT.POP_UP);

    WidgetUtils.registerMenu(toolBar, loadMenu);

    addDisposeListener(e -> loadMenu.dispose());

    // Without the saved-queries feature, the load menu gets no listener, and loadItem below is a
    // plain push button labelled "Load file".
    if (AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
      loadMenu.addMenuListener(new LoadMenuListener(this, loadMenu));
    }

    boolean enableFeature = AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY);
    // Drop-down style only with the feature; the selection listener gets the same flag and the
    // menu to choose between file and query loading.
    loadItem = new ToolItem(toolBar, enableFeature ? SWT.DROP_DOWN : SWT.PUSH);
    loadItem.setText(enableFeature ? "Load query" : "Load file");
    loadItem.setImage(IconLoader.load(enableFeature ? IconName.Open : IconName.OpenFile));

    loadItem.addSelectionListener(new LoadSelectionListener(this, loadMenu, enableFeature));

    String saveHint = enableFeature ? "Open saved query manager" : "Open file";
    ShortcutHints.setToolTip(loadItem, saveHint, Action2.MAIN_MENU_QUERY_LOAD_QUERY);

    WidgetUtils.addSeparator(toolBar, 4);

    // Save is always a drop-down, and only its label and the flag passed to the listener depend on
    // the feature.
    saveItem = new ToolItem(toolBar, SWT.DROP_DOWN);
    saveItem.setText(enableFeature ? "Save query" : "Save file");
    saveItem.setImage(IconLoader.load(IconName.Save));
    saveItem.addSelectionListener(new SaveSelectionListener(this, saveMenu, enableFeature));

    ShortcutHints.setToolTip(saveItem, "Save the current query", Action2.MAIN_MENU_QUERY_SAVE_QUERY);

    // The history button is added only when the saved-queries feature is present, so historyItem
    // stays null otherwise.
    if (AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
      WidgetUtils.addSeparator(toolBar, 4);

      historyItem = new ToolItem(toolBar, SWT.NONE);
      historyItem.setImage(IconLoader.load(IconName.History));
      historyItem.setText("Query history");
      historyItem.setToolTipText("Search query history");
      historyItem.addSelectionListener(new HistorySelectionListener(this));
    }
  }

  final void addLoadQueryItem(Menu loadMenu) {
    // Adds nothing without the saved-queries feature, leaving the menu with file items only.
    if (!AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
      return;
    }
    AcceleratorMenuItem loadQueryItem = new AcceleratorMenuItem(loadMenu, SWT.PUSH);
    loadQueryItem.setText("&Load query");
    loadQueryItem.setImage(IconLoader.load(IconName.Open));
    loadQueryItem.addListener(SWT.Selection, (event) -> {
      loadQuery();
    });
    ShortcutHints.applyShortcut(loadQueryItem, Action2.MAIN_MENU_QUERY_LOAD_QUERY);
  }

  @Override
  public void loadQuery() {
    // Goes through the same feature checks as the toolbar's load dialog.
    this.showLoadDialog();
  }

  final void addLoadFileItem(Menu loadMenu) {
    AcceleratorMenuItem loadFileItem = new AcceleratorMenuItem(loadMenu, SWT.PUSH);
    loadFileItem.setText("&Load file");
    loadFileItem.setImage(IconLoader.load(IconName.OpenFile));
    loadFileItem.addListener(SWT.Selection, (event) -> {
      openFile();
    });
    ShortcutHints.applyShortcut(loadFileItem, Action2.MAIN_MENU_FILE_OPEN_FILE);
  }

  final void openFile() {
    // Stops here when the SQL feature check fails; otherwise focusArea is reset to the top-level
    // tab and this tab is passed to the main window as the recent-file target.
    if (!AppInfo.checkFeature(getShell(), Feature.SQL_QUERY)) {
      return;
    }
    this.focusArea = TabLevel.TOP_LEVEL_TAB;
    this.appWindow.openDocument((RecentAction) this);
  }

  final void addSaveQueryItem(Menu saveMenu) {
    if (!AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
      return;
    }
    AcceleratorMenuItem saveQueryItem = new AcceleratorMenuItem(saveMenu, SWT.PUSH);
    saveQueryItem.setText("&Save query");
    saveQueryItem.setImage(IconLoader.load(IconName.Save));
    saveQueryItem.addListener(SWT.Selection, (event) -> {
      saveQuery();
    });
    ShortcutHints.applyShortcut(saveQueryItem, Action2.MAIN_MENU_QUERY_SAVE_QUERY);
  }

  @Override
  public boolean saveQuery() {
    // Returns false when the text widget is gone. With a loaded bookmark, the editor text
    // overwrites it in place; otherwise the save dialog asks for a name and folder.
    ChartBookmark currentItem = buildItemFromText();
    if (currentItem == null) {
      return false;
    }
    ChartBookmark bookmark = (ChartBookmark) this.toolbarState.getCurrentBookmark();
    if (bookmark != null) {
      return updateBookmark(bookmark, currentItem, QueryActionSource.QUERY_SAVE_BUTTON);
    }
    return saveNewBookmark(currentItem, false, QueryActionSource.QUERY_SAVE_BUTTON);
  }

  final void addSaveQueryAsItem(Menu saveMenu) {
    if (!AppInfo.hasFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
      return;
    }
    AcceleratorMenuItem queryAsItem = new AcceleratorMenuItem(saveMenu, SWT.PUSH);
    queryAsItem.setText("&Save query as");
    queryAsItem.setImage(IconLoader.load(IconName.SaveAs));
    queryAsItem.addListener(SWT.Selection, (event) -> {
      saveQueryAs();
    });
    ShortcutHints.applyShortcut(queryAsItem, Action2.MAIN_MENU_QUERY_SAVE_QUERY_AS);
  }

  @Override
  public boolean saveQueryAs() {
    // Always saves through the dialog as a new bookmark. A loaded bookmark only prefills the name
    // and folder and tells the dialog one is loaded.
    ChartBookmark currentItem = buildItemFromText();
    if (currentItem == null) {
      return false;
    }
    ChartBookmark bookmark = (ChartBookmark) this.toolbarState.getCurrentBookmark();
    if (bookmark != null) {
      currentItem.setParentId(bookmark.getParentId());
      currentItem.setName(bookmark.getName());
    }
    return saveNewBookmark(currentItem, (bookmark != null),
        QueryActionSource.QUERY_SAVE_AS_BUTTON);
  }

  final void addSaveFileItem(Menu saveMenu) {
    AcceleratorMenuItem saveFileItem = new AcceleratorMenuItem(saveMenu, SWT.PUSH);
    saveFileItem.setText("&Save file");
    saveFileItem.setImage(IconLoader.load(IconName.SaveAsFile));
    saveFileItem.addListener(SWT.Selection, (event) -> {
      saveFile();
    });
    ShortcutHints.applyShortcut(saveFileItem, Action2.MAIN_MENU_FILE_SAVE_FILE);
  }

  /**
   * Resets focusArea, then lets the main window save this tab through its ScriptHost methods.
   */
  final void saveFile() {
    this.focusArea = TabLevel.TOP_LEVEL_TAB;
    AppWindow.getInstance().save(this);
  }

  private void addSaveFileAsItem(Menu saveMenu) {
    AcceleratorMenuItem saveFileAsItem = new AcceleratorMenuItem(saveMenu, SWT.PUSH);
    saveFileAsItem.setText("&Save file as");
    saveFileAsItem.setImage(IconLoader.load(IconName.SaveAsFile));
    saveFileAsItem.addListener(SWT.Selection, (event) -> {
      saveFileAs();
    });
    ShortcutHints.applyShortcut(saveFileAsItem, Action2.MAIN_MENU_FILE_SAVE_FILE_AS);
  }

  private void saveFileAs() {
    this.focusArea = TabLevel.TOP_LEVEL_TAB;
    AppWindow.getInstance().saveAs(this);
  }

  private void initHelpers() {
    initProposalToggle();
    addTutorialLink();
  }

  final void newScript() {
    // Nothing happens when the results panel or the main window refuses to close the current
    // script.
    if (this.canClose()) {
      // Clearing the text fires the modify listener and marks the script dirty, so setDirty(false)
      // must come after it.
      sqlEditorPanel.setText("");
      setFileBacked(false);
      setDirty(Boolean.FALSE);
      setFilePath(null);
      // Detaches from any loaded bookmark, so a following saveQuery opens the dialog instead of
      // updating.
      toolbarState.reset();
      toolbarState.clearSelection();
      showDefaultCollectionName();
      this.refreshTabTitle();
    }
  }

  private void addTutorialLink() {
    // The hint bar link opens the SQL tutorial address from HelpLinks in the system browser.
    if (WidgetUtils.isAlive(hintBar)) {
      hintBar.setLabel("Acme SQL Tutorial");
      hintBar.addLinkListener(SWT.Selection, (event) -> {
        Program.launch(HelpLinks.SQL_TUTORIAL.getUrl());
      });
    }
  }

  void initProposalToggle() {
    if (WidgetUtils.isAlive(hintBar)) {
      // Sets up the toggle only when the hint bar exists; proposalsToggleRunner stays null
      // otherwise.
      this.hintBar.setHint("Use SQL Query to auto-suggest hints as you type");
      // The runner copies the current showProposals value onto the hint bar's tool item, so it
      // must run again after every change to the flag.
      proposalsToggleRunner =
          ToolItemBinder.bind(hintBar.getToolItem(), () -> showProposals);
      proposalsToggleRunner.run();
      hintBar.addToggleListener(SWT.Selection, event -> {
        toggleProposals();
      });
    }
  }

  private void toggleProposals() {
    // Flips the flag, stores it as the global default, updates the live provider, then syncs the
    // toggle button.
    showProposals = !showProposals;
    AppSettings.getInstance().setAutomaticProposals(showProposals);
    proposalProvider.setAutoShow(showProposals);
    proposalsToggleRunner.run();
    refreshTabTitle();
  }


  private RecentFiles getBookmarkStore() {
    // Recent-file list stored under the SQL tab's store key; setFilePath adds each path to it.
    return new RecentFiles(ToolTab.SQLTAB.getStoreKey());
  }

  public void showHistory() {
    if (!AppInfo.checkFeature(this.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
      return;
    }
    // true opens the manager in history mode, false in bookmark mode.
    openBookmarkDialog(true).open();
  }

  public void showLoadDialog() {
    // Loading needs both the SQL feature and the saved-queries feature; each check is given the
    // shell.
    if (!AppInfo.checkFeature(this.getShell(), Feature.SQL_QUERY)) {
      return;
    }
    if (!AppInfo.checkFeature(this.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
      return;
    }
    openBookmarkDialog(false).open();
  }

  private QueryManagerDialog openBookmarkDialog(boolean isHistoryMode) {
    // The dialog loads a chosen entry through loadBookmark and saves entries by passing
    // ChartBookmark instances to saveNewBookmark as new bookmarks, with the action source it
    // supplies.
    return new QueryManagerDialog(getShell(), QueryManagerTab.SQL_TAB,
        isHistoryMode ? TabTitleFormat.HISTORY : TabTitleFormat.BOOKMARK,
            Optional.empty(), queryHistory, bookmarkManager, this::loadBookmark, null,
            (e, d) -> {
              if (d instanceof ChartBookmark) {
                saveNewBookmark((ChartBookmark) d, false, e);
              }
            });
  }

  /**
   * Logs the execution of the loaded bookmark and whether the editor text differs from it.
   */
  public void logBookmarkExecuted() {
    // Logs only when a bookmark is loaded; the flag says whether the current editor text differs
    // from it.
    ChartBookmark currentBookmark =  (ChartBookmark) toolbarState.getCurrentBookmark();
    if (currentBookmark != null) {
      ActivityLogger.INSTANCE.logBookmarkExecuted(QueryManagerTab.SQL_TAB.getTabName(),
          !currentBookmark.hasSameText(buildItemFromText()));
    }
  }

  public void loadBookmark(HistoryItem d, boolean runQuery) {
    // Returns without changes when the editor is gone, the item is null, or the main window
    // refuses to replace this tab's content.
    if (WidgetUtils.isDisposed(sqlEditorPanel) || d == null) {
      return;
    }
    if (!isInConnectionScope()) {
      return;
    }
    // Puts the caret at the end of the loaded text, e.g. offset 25 for a 25-character query, with
    // an empty selection.
    sqlEditorPanel.setText(d.toString());
    int end = sqlEditorPanel.getText().length();
    sqlEditorPanel.select(end, end);
    // Detaches from any file and makes the item current; runQuery is passed on as the refresh
    // flag.
    applyItem((ChartBookmark) d, runQuery);
    this.refreshTabTitle();
  }

  private boolean updateBookmark(ChartBookmark bookmark, ChartBookmark currentItem,
      QueryActionSource actionSource) {
    // The new item takes the stored bookmark's id, folder and name, so the manager replaces that
    // entry and keeps its place, with a fresh timestamp.
    currentItem.setId(bookmark.getId());
    currentItem.setParentId(bookmark.getParentId());
    currentItem.setName(bookmark.getName());
    currentItem.setTimestamp(Instant.now());
    // The update runs inside the logger call; the boolean it returns is the method's result.
    boolean editActivityLogged = ActivityLogger.INSTANCE.editAndLogBookmark(QueryManagerTab.SQL_TAB,
        actionSource, () -> bookmarkManager.update(bookmark, currentItem));
    applyItem(currentItem, true);
    PopupNotifier.INSTANCE.show(getShell(), PopupType.INFO,
        currentItem.getEscapedName() + " has been successfully updated.");
    return editActivityLogged;
  }

  private boolean saveNewBookmark(ChartBookmark currentItem, boolean isBookmarkLoaded,
      QueryActionSource actionSource) {
    // A map round trip copies the item, so names and folders typed in the dialog never change
    // currentItem itself.
    ChartBookmark copy =
        ChartBookmark.fromRawMap(currentItem.toRawMap(), new AtomicBoolean());
    SaveQueryDialog dialog = new SaveQueryDialog(getShell(), copy, isBookmarkLoaded,
        QueryManagerTab.SQL_TAB);
    dialog.setBlockOnOpen(true);
    // Cancelling the dialog saves nothing and returns false.
    if (dialog.open() == Window.OK) {
      copy.setName(dialog.getName());
      copy.setParentId(dialog.getFolderId());
      copy.setTimestamp(Instant.now());
      boolean saveQueryActivityLogged = ActivityLogger.INSTANCE.logBookmarkAdded(QueryManagerTab.SQL_TAB,
          actionSource, () -> bookmarkManager.add(copy));
      // When the dialog reports an existing item, that item is deleted after the copy is added, so
      // the new bookmark replaces it.
      if (dialog.getSavedItem() != null) {
        bookmarkManager.deleteAll(List.of((ChartBookmark) dialog.getSavedItem()));
      }
      applyItem(copy, true);
      PopupNotifier.INSTANCE.show(getShell(), PopupType.INFO,
          copy.getEscapedName() + " has been successfully saved.");
      return saveQueryActivityLogged;
    }
    return false;
  }



  private void applyItem(ChartBookmark item, boolean refresh) {
    // Turns the editor into a bookmark-backed script: no file, not dirty, no path; then the item
    // becomes the toolbar's current one.
    this.setFileBacked(false);
    this.setDirty(false);
    this.setFilePath(null);
    setCurrentItem(item, refresh);
    this.showDefaultCollectionName();
  }

  private ChartBookmark buildItemFromText() {
    // Returns null, with a warning, when the text widget is gone; each caller checks for or passes
    // on that null.
    if (WidgetUtils.isDisposed(sqlText)) {
      Logger.warn("Text edit is null or disposed, cannot create SQLItem");
      return null;
    }
    // The item holds the whole editor text, not just the selected or cursor statement, timestamped
    // now.
    return (new ChartBookmark(sqlText.getText(), Instant.now()));
  }

  @Override
  public CTabFolder getResultsFolder() {
    // Returns the folder only while focus is inside the results area and it has tabs, e.g. null
    // right after focus returns to the editor.
    if (this.focusArea == TabLevel.RESULTS_TAB) {
      if (this.resultsTabs.getItemCount() == 0) {
        return null;
      }
      return this.resultsTabs;
    }
    return null;

  }

  private BaseTabFolder buildResultsTabs(Composite parent) {
    this.resultsFolder = new BaseTabFolder(parent, true);

    // The Result tab shows docsContainer, and a StackLayout in it switches between find results,
    // loading panel and aggregate placeholder.
    docsContainer = new Composite(resultsFolder, SWT.NONE);
    docsLayout = new StackLayout();
    docsContainer.setLayout(docsLayout);

    
    queryResults = new SqlDocsPanel(this, docsContainer, DocsViewKind.SQL_QUERY,
        appWindow.getController(), this.getConnection(),
        AppSettings.getInstance().getViewMode(), Feature.SQL_QUERY);
    // Auto-refresh is turned on for the find-results panel.
    queryResults.setAutoRefresh(true);

    aggregatePlaceholder = new Composite(docsContainer, SWT.NONE);
    aggregatePlaceholder.setLayout(LayoutBuilder.create().build());

    // Starts on the find-results panel; showResults switches views per run.
    docsLayout.topControl = queryResults;

    // Tabs are added in the order Result, SQL Query, Query Code, Explain, which fixes the indices
    // stored by storeResultsIndex (0 to 3).
    resultsTab = this.resultsFolder.addTab("Result", docsContainer);

    this.queryTextPanel = new HighlightableEditor(this.resultsFolder, SWT.NONE,
        AnalysisService.JAVA_JSON, 5);
    this.resultsFolder.createTabWithTip("SQL Query", "The SQL query that was run.", this.queryTextPanel);

    codePanel = new CodeGenPanel(resultsFolder, SWT.NONE,
        CodeOrigin.SQL_TAB);
    codePanel.setLayout(LayoutBuilder.fillDefaults().columns(1).equalWidth(false).margins(0, 0).spacing(0, 0).margins(0, 0, 0, 0).build());
    codePanel.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true,  true).build());
    codePanel.setEditorLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).span(1, 1).grab(true, true).build());

    // Editor setup, then highlighting, then a first code refresh; executeQuery later sets a source
    // and refreshes again.
    codePanel.setupEditor();
    codePanel.setupHighlighting();
    codePanel.refreshCode();

    resultsFolder.createTabWithTip("Query Code",
        "The equivalent query code in the selected language.", codePanel);

    explainPanel = new ExplainPanel(this, resultsFolder);
    explainTab = resultsFolder.addTab("Explain", explainPanel);


    resultsFolder.addSelectionListener(new ResultsTabListener(this));
    // The Result tab is selected first, so the first run shows results at once instead of marking
    // them stale.
    resultsFolder.setSelection(resultsTab);

    WidgetUtils.applyTheme(resultsFolder);

    resultsFolder.addFocusListener(new ResultsFocusListener(this));

    resultsFolder.addSelectionListener(new ResultsTabChangeListener(this));


    // Activate and Deactivate keep focusArea current; getResultsFolder and both traversal methods
    // rely on it.
    resultsFolder.addListener(SWT.Activate, event -> {
      if (event.type == SWT.Activate) {
        focusArea = TabLevel.RESULTS_TAB;
      }
    });
    resultsFolder.addListener(SWT.Deactivate, event -> {
      if (event.type == SWT.Deactivate) {
        focusArea = TabLevel.TOP_LEVEL_TAB;
      }
    });
    return resultsFolder;

  }

  private ShortcutRegistry createShortcuts() {
    ShortcutRegistry sr = new ShortcutRegistry();
    // Each action runs the same method as its toolbar button.
    sr.bind(Action2.SQL_RUN_SELECTED_OR_STATEMENT_AT_CURSOR).then(this::runQuery);
    sr.bind(Action2.SQL_EXPLAIN_SELECTED_OR_STATEMENT_AT_CURSOR).then(this::explainQuery);
    sr.bind(Action2.SQL_NEW_SCRIPT).then(this::newScript);
    return sr;
  }

  final void runQuery() {
    if (!AppInfo.checkFeature(this.getShell(), Feature.SQL_QUERY)) {
      return;
    }
    // Null means parsing failed and the user has already seen an error dialog, so only a warning
    // is logged here.
    ExecutableQuery query = getCurrentQuery();
    if (query == null) {
      Logger.warn("Selected SQL query is null! Not performing sql operation.");
      return;
    }
    // The statement enters history before it runs, so failing queries are listed too.
    queryHistory.add(new ChartBookmark(query.statementText, Instant.now()));
    executeQuery(query);
    explainMode = false;
    // explainMode is cleared and the code panel reset before the Explain check below; when Explain
    // is the selected tab, explainQuery re-plans the new statement and sets explainMode again.
    codePanel.resetCode();
    if (resultsTabs.getSelection() != null && resultsTabs.getSelection().getControl() == explainPanel) {
      explainQuery();
    }
    logBookmarkExecuted();

  }

  final void explainQuery() {
    if (!AppInfo.checkFeature(getShell(), Feature.VISUAL_EXPLAIN)) {
      return;
    }
    ExecutableQuery query = getCurrentQuery();
    if (query != null) {
      // Feeds the parsed query to the explain panel, then brings the Explain tab forward.
      explainExecuted(query);
      resultsTabs.setSelection(explainTab);
      explainMode = true;
    }
  }

  private ExecutableQuery getCurrentQuery() {
    // A non-empty selection wins over the caret position; null is returned when parsing fails.
    SqlStatement statement = hasSelection() ? parseSelection() : parseAtCursor();
    return statement != null ? new ExecutableQuery(this, statement) : null;

  }

  private SqlStatement parseSelection() {
    try {
      SqlStatementList list = SqlStatementList.parse(sqlText.getSelectionText());
      // A selection holding zero or several statements, e.g. two statements separated by ";", is
      // rejected with an exception that one of the catch blocks below reports.
      if (list.size() != 1) {
        throw new SingleStatementException(
            "Selected text must contain a single SQL query.");
      }
      return list.get(0);
    } catch (ParseError e) {
      Logger.warn(e);
      MessageDialogs.showError(getShell(), "Unable to run SQL query",
          "Failed to parse selected text as SQL query", e);
      // The parse offset counts from the start of the selection, so the selection start is added:
      // an error at 5 in a selection starting at 40 puts the caret at 45.
      sqlText.setSelection(sqlText.getSelection().x + e.getOffset());
      refreshToolbarIcons();
      return null;
    } catch (Exception e) {
      Logger.warn(e);
      MessageDialogs.showError(getShell(), "Unable to run SQL statement",
          "Failed to parse selected text as SQL query", e);
      return null;
    }
  }

  private SqlStatement parseAtCursor() {
    try {
      // The whole text is parsed, and the statement list is asked for the entry at the caret
      // offset.
      return SqlStatementList.parse(sqlText.getText())
          .get(sqlText.getCaretOffset());
    } catch (ParseError e) {
      Logger.warn(e);
      MessageDialogs.showError(getShell(), "Unable to run SQL query",
          "Failed to parse SQL query at cursor", e);
      // Here the error offset is already relative to the whole text, so the caret goes straight to
      // it.
      sqlText.setSelection(e.getOffset());
      return null;
    } catch (Exception e) {
      Logger.warn(e);
      MessageDialogs.showError(getShell(), "Unable to run SQL query",
          "Failed to parse SQL query at cursor", e);
      return null;
    }
  }

  private void executeQuery(ExecutableQuery query) {
    // Logs the selected results tab title, the view mode, and whether a selection or the caret
    // chose the statement.
    ActivityLogger.INSTANCE.logExecutedQueryInSqlTab(resultsTabs.getSelection().getText(),
        AppSettings.getInstance().getViewMode().toString(),
        hasSelection() ? "selection" : "cursor");
    String queryText = query.getSql();
    queryTextPanel.setText(queryText);

    Logger.debug("Running Query: {0}", queryText);
    // Replaces the stored query and clears resultsPending, so the next showResults call displays
    // this run.
    currentResult = query.getResultItem();
    resultsPending = false;

    // With another results tab in front, the results are only marked stale instead of being run
    // now.
    if (resultsTabs.getSelection() == resultsTab) {
      showResults();
    } else {
      queryResults.markStale();
    }

    // The code panel gets the same query object, so generated code matches the statement just run.
    codePanel.setSource(currentResult);
    codePanel.refreshCode();

    // When the statement names a collection, the session cache, selector, tab title and navigation
    // path all switch to it; a statement without one leaves them as they were.
    if (!StringUtils.isBlank(currentResult.getCollection())) {

      connectionHolder.getCache().setCollection(currentResult.getCollection());
      sourceSelector.setCollectionDisplay(currentResult.getCollection());

      showCollectionName(currentResult.getCollection());

      TabNavigation.setPath(this.getTabItem(), NavigationType.SQL,
          Connection3.databaseLabel(getConnection(), getDatabaseName()),
          Connection3.collectionLabel(getConnection(), getDatabaseName(),
              currentResult.getCollection()));

      sourceSelector.updateInfoText();
      refreshDisplay();
    }
  }


  private void explainExecuted(ExecutableQuery query) {
    Logger.debug("Explaining Query: {0}", query.getSql());
    explainWithPlanner(query.getResultItem());
  }


  /**
   * Runs the pending query for display, directly for find-style queries and on a worker thread for
   * aggregations.
   */
  final void showResults() {
    if (!AppInfo.checkFeature(getShell(), Feature.SQL_QUERY)) {
      return;
    }
    if (resultsPending) {
      return;
    }

    // Nothing to show before the first run, or if the results panel was never created.
    if (currentResult == null || queryResults == null) {
      return;
    }

    if (currentResult instanceof QueryDescription) {
      // Brings the find-results panel to the front before filling it, in case an aggregation left
      // another view on top.
      docsLayout.topControl = queryResults;
      docsContainer.layout(true, true);

      try {
        queryResults.show(this.getConnection(), (QueryDescription) currentResult);
      } catch (Exception e) {
        Logger.warn(e);
        MessageDialogs.showError(getShell(), "Unable to run query", "Unable to run query", e);
      }
    } else if (currentResult instanceof AggregateQuery) {

      // The loading panel's stop callback only sets this flag; the worker checks it after the
      // cursor opens.
      final AtomicBoolean stopped = new AtomicBoolean(false);
      LoadingPanel loading = new LoadingPanel(docsContainer, SWT.NONE, true, true,
          () -> stopped.set(true));

      docsLayout.topControl = loading;
      docsContainer.layout(true, true);

      // The previous aggregate view has its filter reset to NoFilter before the new run starts.
      if (aggregateResults != null) {
        aggregateResults.applyFilter(new NoFilter(), true);
      }
      lastRunTime = LocalDateTime.now();
      loading.start(lastRunTime);

      final AggregateQuery aggregateQuery = (AggregateQuery) currentResult;
      // Opening the cursor can take a long time, so it happens off the calling thread; all widget
      // work goes through runIfAlive so it is skipped once the tab is disposed.
      final Thread runnable = new NamedThread(() -> {
        Instant instant = Instant.now();
        try {
          final MongoCursor cursor = aggregateQuery.openCursor();

          // the user cancelled while the cursor was opening
          if (stopped.get()) {
            // Returning here still runs the finally block, which swaps the loading panel for
            // aggregatePlaceholder; no results panel is built for this cursor.
            return;
          }
          // Elapsed time counts only the cursor opening, from thread start until the cursor was
          // returned, e.g. 1.2 s.
          final Duration interval = Duration.between(instant, Instant.now());

          WidgetUtils.runIfAlive(this,
              (Runnable) () -> {
                showAggregateResults(aggregateQuery, cursor);
                aggregateResults.setDuration(interval);
                aggregateResults.getTimings().setStartedAt(lastRunTime);
                aggregateResults.getTimings().setElapsed(interval);
                aggregateResults.getTimings().setFinishedAt(LocalDateTime.now());
              });
        } catch (Exception e) {
          Logger.warn(e);

          WidgetUtils.runIfAlive(this,
              (Runnable) () -> MessageDialogs.showError(getShell(), "Aggregate Query Failed", e));
        } finally {
          // Runs on success, cancel and error alike, so the loading panel never stays in front.
          WidgetUtils.runIfAlive(this, (Runnable) () -> {
            docsLayout.topControl = aggregatePlaceholder;
            docsContainer.layout(true, true);
          });
        }
      }, "SQL - Run Aggregate Query");
      runnable.start();
    }
    // Set after either branch, including when the query is of neither type, so repeat calls do
    // nothing until the next executeQuery.
    resultsPending = true;
  }

  private void showAggregateResults(AggregateQuery q, MongoCursor cursor) {
    // The previous panel is disposed first so the placeholder holds only one results panel.
    if (aggregateResults != null) {
      aggregateResults.dispose();
    }

    // The new panel reads from the already opened cursor with the configured page size, and hides
    // its own toolbar since this tab has one.
    aggregateResults =
        new AggregateResultsPanel(this, aggregatePlaceholder, DocsViewKind.SQL_QUERY, q,
            null, cursor, appWindow.getController(), AppSettings.getInstance().getViewMode(),
            null, AppSettings.getInstance().getPageSize(), Feature.SQL_QUERY);
    final Connection3 info = this.getConnection();
    aggregateResults.setConnection(info);
    aggregateResults.setCollectionName(q.getCollection());
    aggregateResults.setFullScreenMode(true);
    aggregateResults.setShowToolbar(false);


    aggregateResults.setLayoutData(LayoutDataBuilder.create().grab(true, true).build());
  }

  private void explainWithPlanner(QueryBase currentResult) {
    // Explain always uses query-planner mode for the given query.
    explainPanel.setSource(currentResult, ExplainMode.QUERY_PLANNER);
  }

  @Override
  public String getDatabaseName() {
    // Database and default collection both come from the selector row, so every caller sees its
    // current choice.
    return sourceSelector.getDatabase();
  }

  @Override
  public String getDefaultCollectionName() {
    return sourceSelector.getCollection();
  }

  public DocsViewBase getActiveResults() {

    // Has a side effect: when the SQL feature is present, this first shows pending results, which
    // may start an aggregate run.
    if (AppInfo.hasFeature(Feature.SQL_QUERY)) {
      this.showResults();
    }
    if (currentResult instanceof QueryDescription) {
      return queryResults;
    }

    // For an aggregation, or before any run, this returns aggregateResults, which may still be
    // null.
    return aggregateResults;
  }

  @Override
  public void exportResults() {
    DocsViewBase panel = getActiveResults();
    // Needs a panel that implements the export interface and has a result source; a null panel
    // fails the instanceof test and gets the error dialog.
    if (!(panel instanceof DuplicateCollectionListener && panel.getResultSource() != null)) {
      MessageDialogs.showError(getShell(), "Export", "No exportable results");
      return;
    }
    ((DuplicateCollectionListener) panel).exportResults();
  }

  @Override
  public void exportWith(ExportOptions options) {
    DocsViewBase panel = getActiveResults();
    if (panel instanceof DuplicateCollectionListener) {
      ((DuplicateCollectionListener) panel).exportWith(options);
    }
    // The main window views are refreshed even when the panel could not export.
    appWindow.refreshViews();
  }

  private void applyScriptTitle(String path) {
    // A given path sets the title to its file name; with no path and no script file, the title
    // becomes the default collection name, or empty when none is set.
    if (path != null) {
      setTitleFromPath(path);
    } else if (scriptPath == null) {
      setTabTitle(Strings.nullToEmpty(getDefaultCollectionName()));
    }

  }

  private void setTitleFromPath(String path) {
    setTabTitle((new File(path)).getName());
  }

  private void setTabTitle(String title) {
    CTabItem cti = WidgetUtils.findTabItem(this);

    if (cti != null && !cti.isDisposed()) {
      cti.setText(title);
    }
  }

  private void updateTitleMarker(boolean isModified) {
    // Only scripts with a file path get a marker, e.g. "report.sql" becomes "report.sql*" while
    // modified.
    if (scriptPath == null) {
      return;
    }
    String title = getDisplayName();
    if (isModified) {
      title += "*";
    }
    setTabTitle(title);
  }



  @Override
  public void refresh() {
    // Refreshing reruns the statement at the caret or selection, with all of runQuery's checks.
    runQuery();
  }


  @Override
  public boolean canClose() {
    // The results panel may veto closing first; then the main window decides.
    if (!WidgetUtils.isDisposed(queryResults) && !queryResults.canClose()) {
      return false;
    }
    return isInConnectionScope();
  }

  private boolean isInConnectionScope() {
    return AppWindow.getInstance().canClose(this);
  }

  @Override
  public void openInConnection() {
    // Does nothing without a live connection or a database.
    if (!isConnected() || this.getDatabaseName() == null) {
      return;
    }
    appWindow.openCollectionTab(this.getConnection(), this.getDatabaseName(), this.getDefaultCollectionName());
  }



  @Override
  public FileType getFileType() {
    return FileType.SQL;
  }

  @Override
  public String getFilePath() {
    return scriptPath;
  }

  @Override
  public void setFilePath(String path) {
    this.scriptPath = path;
    // Only a file-backed script moves the toolbar state over to the file path; syncExec runs this
    // on the UI thread and waits for it, so callers on any thread see it done.
    if (this.scriptSaved) {
      this.getDisplay().syncExec(() -> {
        toolbarState.reset();
        toolbarState.setPath(scriptPath);
      });
    }
    this.getDisplay().syncExec(this::refreshTabTitle);
    // Every path set here, including the null from applyItem and newScript, is handed to the
    // recent-files store.
    getBookmarkStore().addRecent(path);
  }

  @Override
  public String getDisplayName() {
    if (scriptPath != null) {
      return (new File(scriptPath)).getName();
    }
    return RecentAction.super.getDisplayName();
  }

  @Override
  public boolean isFileBacked() {
    return scriptSaved;
  }

  @Override
  public void setFileBacked(boolean scriptSaved) {
    this.scriptSaved = scriptSaved;
    this.getDisplay().syncExec(this::refreshTabTitle);
  }

  @Override
  public boolean hasUnsavedChanges() {
    // Unsaved when edited, or when the script is file-backed but its file no longer exists on
    // disk.
    return scriptModified || (scriptSaved && !(new File(scriptPath).exists()));
  }

  @Override
  public void setDirty(boolean modified) {
    this.scriptModified = modified;
    refreshScriptState();
  }

  private void refreshScriptState() {
    if (scriptModified) {
      // Only a true flag marks the toolbar state; a false one just refreshes the title.
      this.getDisplay().syncExec(toolbarState::markModified);
    }
    this.getDisplay().syncExec(() -> {
      refreshTabTitle();
      updateTitleMarker(scriptModified);
    });
  }

  @Override
  public void logError(String message, Exception cause) {
    // The error is logged even after disposal; the dialog is shown later on the UI thread and only
    // while the tab exists.
    Logger.error(cause, message);
    if (this.isDisposed()) {
      return;
    }
    this.getDisplay()
    .asyncExec(() -> MessageDialogs.showError(getShell(), "SQL Query Script Error", message, cause));
  }

  @Override
  public boolean canSave() {
    return !isDisposed();
  }

  @Override
  public boolean loadScript(String path, String text) throws Exception {
    if (this.isDisposed()) {
      return false;
    }
    // The text is normalized before it reaches the editor.
    String finalText = TextUtils2.normalize(text);

    // Setting the path before the text lets the title marker logic see a file-backed script.
    setFilePath(path);

    getDisplay().syncExec(() -> {
      if (isDisposed()) {
        return;
      }
      // setText fires the modify listener and marks the script dirty, so setDirty(false) must
      // follow it.
      sqlEditorPanel.setText(finalText);
      setDirty(false);
      setTitleFromPath(scriptPath);
      WidgetUtils.findTabItem(this).refreshFolder();
    });

    return true;
  }

  @Override
  public String getScriptText() throws Exception {
    if (this.isDisposed()) {
      return null;
    }
    return sqlEditorPanel.getText();
  }

  @Override
  public boolean writeFile(String path, String content) throws Exception {
    if (this.isDisposed()) {
      return false;
    }
    // Writes the content handed in, not the editor's current text, then retitles the tab with the
    // file name.
    TextUtils2.writeText(path, content);

    getDisplay().syncExec(() -> {
      setTitleFromPath(path);
    });
    return true;
  }

  @Override
  public Feature getAppFeature() {

    return Feature.SQL_QUERY;
  }

  @Override
  public void resetFocus() {
    this.focusArea = TabLevel.TOP_LEVEL_TAB;

  }

  @Override
  public boolean canTraverseBack() {
    if (this.isDisposed()) {
      return false;
    }
    // Traversal is handled only while focus is inside the results folder; true tells the caller
    // the move was done here.
    if (this.focusArea == TabLevel.TOP_LEVEL_TAB) {
      return false;
    }
    if (this.focusArea == TabLevel.RESULTS_TAB) {
      if (this.resultsTabs.getItemCount() == 0) {
        return false;
      }
      // Moving back selects the next results tab, and moving forward selects the previous one.
      this.resultsTabs.traverse(SWT.TRAVERSE_PAGE_NEXT);
    }
    return true;
  }

  @Override
  public boolean canTraverseForward() {
    if (this.isDisposed()) {
      return false;
    }
    if (this.focusArea == TabLevel.TOP_LEVEL_TAB) {
      return false;
    }

    if (this.focusArea == TabLevel.RESULTS_TAB) {
      if (this.resultsTabs.getItemCount() == 0) {
        return false;
      }
      this.resultsTabs.traverse(SWT.TRAVERSE_PAGE_PREVIOUS);
    }
    return true;
  }

  @Override
  public void logOpenedFile(String path) {
    ActivityLogger.INSTANCE.logOpenedFileInSqlTab(path);

  }

  @Override
  public void onQueryRenamed(Connection3 connInfo, DatabaseNode dn, NamedItem queryObject, String newName) {
    DTabItem item = getTabItem();
    if (WidgetUtils.isDisposed(item)) {
      return;
    }
    // Ignored unless all arguments are present, the connection ids match, the database names
    // match, and the renamed object is this tab's collection.
    if (connInfo == null || dn == null || queryObject == null
        || this.getDefaultCollectionName() == null) {
      return;
    }
    if (!this.getConnection().getId().equals(connInfo.getId())) {
      return;
    }
    if (!this.getDatabaseName().equals(dn.getName())) {
      return;
    }
    if (this.getDefaultCollectionName().equals(queryObject.getName())) {

      this.getSourceSelector().setCollectionDisplay(newName);
      this.getSourceSelector().layout(true, true);

      // The navigation path shows the database and the new collection name, each decorated with
      // its alias.
      TabNavigation.setPath(item, NavigationType.SQL,
          TextUtils2.decorate(dn.getName(), dn.getAlias()),
          TextUtils2.decorate(newName, queryObject.getAlias()));

      sourceSelector.updateInfoText();
    }
  }

  @Override
  public void onObjectChanged(Connection3 info, String objectName, String newName) {
    if (info == null) {
      return;
    }
    // Here objectName is compared with the database name, so only events for this tab's connection
    // and database go on.
    if (getConnectionId() == null || !getConnectionId().equals(info.getId())) {
      return;
    }
    if (getDatabaseName() == null || !getDatabaseName().equals(objectName)) {
      return;
    }
    // A null newName passes; a non-null one must equal the current default collection.
    if (newName != null && (getDefaultCollectionName() == null
        || !getDefaultCollectionName().equals(newName))) {
      return;
    }

    showDefaultCollectionName();
    sourceSelector.setDatabaseLabel(getDatabaseName());
    sourceSelector.setCollectionDisplay(getDefaultCollectionName());
    sourceSelector.layout(true, true);
    sourceSelector.redraw();
  }



  final boolean hasSelection() {
    // True for any non-empty selection, even whitespace, which then goes to parseSelection.
    return sqlText.getSelectionCount() > 0;
  }

  final void refreshToolbarIcons() {
    // Reloads icons and tooltips so the tooltip shows the currently bound shortcut.
    runItem.setImage(IconLoader.load(IconName.Run));
    ShortcutHints.setToolTip(runItem, "Run SQL statement at cursor",
        Action2.SQL_RUN_SELECTED_OR_STATEMENT_AT_CURSOR, "");
    explainItem.setImage(IconLoader.load(IconName.Explain));
    ShortcutHints.setToolTip(explainItem, "Explain SQL statement at cursor",
        Action2.SQL_EXPLAIN_SELECTED_OR_STATEMENT_AT_CURSOR, "");
  }

  @Override
  public ToolbarState getToolbarState() {
    return toolbarState;
  }


  /**
   * Text widget inside sqlEditorPanel, assigned in buildEditor; package-visible for the listener
   * classes built with this tab.
   */
  StyledText sqlText;
  private ToolItem runItem;
  private ToolItem explainItem;

  ToolBar toolBar;

  private Composite editorHost;

  /**
   * Set only when the hint bar exists; it copies showProposals onto the toggle button.
   */
  private Runnable proposalsToggleRunner;
  private ProposalProvider proposalProvider;
  private boolean showProposals;

  /**
   * Starts at the top level; the results folder's Activate and Deactivate listeners switch it.
   */
  TabLevel focusArea = TabLevel.TOP_LEVEL_TAB;
  private Composite editorContainer;

  /**
   * Session behind the proposal source; reloadSource points it at new values and executeQuery
   * updates its cache collection.
   */
  private SqlSession connectionHolder;

  private HintBar hintBar;

  private final ToolbarState toolbarState;

  @Override
  public AbstractDatabaseInfoBar getSelectorState() {
    return this.sourceSelector;
  }

  @Override
  public void saveBookmark(HistoryItem i) {
    this.saveCurrentItem((ChartBookmark) i);
  }

  public void saveCurrentItem(ChartBookmark currentItem) {
    // Overwrites the given bookmark with the current editor text, logged as a save of unsaved
    // changes.
    updateBookmark(currentItem, buildItemFromText(), QueryActionSource.QUERY_SAVE_UNSAVED_CHANGES);
  }

  public final SqlTabProperties toProperties() {
    // The keys written here are the ones the restoring constructor and its helpers read; renaming
    // one breaks restore.
    SqlTabProperties ps = new SqlTabProperties();
    ps.put("showAutomaticProposals", showProposals);
    // style is stored as an Integer, matching the cast in the restoring constructor.
    ps.put("style", SWT.NONE);
    writeConnectionInfo(ps);

    writeTabState(ps);
    writeScriptState(ps);
    writeExtraState(ps);
    ps.putSourceSelector(sourceSelector);
    storeConnectionInfo(ps);
    storeResultsIndex(ps);
    return ps;
  }

  @Override
  public PropertyBag getState() {
    return toProperties();
  }

  private void storeConnectionInfo(SqlTabProperties ps) {
    ps.put("connectionInfo.database", Strings.nullToEmpty(getDatabaseName()));
    ps.put("connectionInfo.collection", Strings.nullToEmpty(getDefaultCollectionName()));
  }

  private void storeResultsIndex(SqlTabProperties ps) {

    // The stored index follows the tab order from buildResultsTabs, e.g. 3 when Explain is
    // selected.
    ps.put("selectedResultsTabIndex", resultsTabs.getSelectionIndex());
  }

  private void restoreResultsIndex(SqlTabProperties ps) {
    // The value is cast straight to Integer, so the properties must contain this key.
    int selection = (Integer) ps.get("selectedResultsTabIndex");
    resultsTabs.setSelection(selection);
  }


  public DocsProvider getResultsPanel() {
    return getActiveResults();
  }

  private void finishCreate() {
    // Runs the inherited initialize after construction, on both the create and restore paths.
    initialize();
  }

  private void initRestored() {
    finishCreate();
  }

  public boolean isConnected() {
    // Needs a connection object and an active link; a restored tab may have neither until
    // runWithConnection delivers one.
    return getConnection() != null && getConnection().isConnected();
  }

  private void refreshDisplay() {
    sourceSelector.layout(true, true);
    updateToolBar();
  }

  /** A file-backed script shows its file name, marked while modified. */
  private void refreshTabTitle() {
    // A script without a file path keeps the title set by showCollectionName.
    if (scriptPath != null) {
      updateTitleMarker(scriptModified);
    }
  }

  private void setControlId(HighlightableEditor editor, String id) {
    WidgetUtils.setWidgetId(editor.getTextWidget(), id);
  }

  private void writeTabState(SqlTabProperties ps) {
    ps.put("explainMode", explainMode);
  }

  private void writeScriptState(SqlTabProperties ps) {
    ps.put("script", sqlEditorPanel.getText());
    ps.put("scriptPath", scriptPath);
    ps.put("scriptSaved", scriptSaved);
    ps.put("scriptModified", scriptModified);
  }

  private void writeExtraState(SqlTabProperties ps) {
    HistoryItem bookmark = toolbarState.getCurrentBookmark();
    // The loaded bookmark is stored by its UUID string, or null when none is loaded.
    ps.put("bookmarkId", bookmark == null ? null : bookmark.getId().toString());
  }

  private void restoreTabState(SqlTabProperties props) {
    explainMode = Boolean.TRUE.equals(props.get("explainMode"));
    if (props.get("bookmarkId") != null) {
      // The id is looked up again in the bookmark manager; a bookmark deleted since the save is
      // simply not selected.
      HistoryItem bookmark = bookmarkManager.findById(java.util.UUID.fromString((String) props.get("bookmarkId")));
      if (bookmark != null) {
        toolbarState.select(bookmark);
      }
    }
  }

  private void restoreDocumentState(SqlTabProperties props) {
    // setText fires the modify listener and sets the dirty flag, so the final setDirty call with
    // the stored flag must come last.
    sqlEditorPanel.setText((String) props.getOrDefault("script", ""));
    // Path and saved flag are assigned directly, bypassing setFilePath, so restoring neither
    // resets the toolbar state nor adds a recent-file entry.
    scriptPath = (String) props.get("scriptPath");
    scriptSaved = Boolean.TRUE.equals(props.get("scriptSaved"));
    setDirty(Boolean.TRUE.equals(props.get("scriptModified")));
  }
}
