package app.eldanex.gui;

import com.google.common.primitives.Ints;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ConnectionSource;
import app.utils.connman.DefaultStatusLogger;
import app.utils.connman.ServerVersion;
import app.utils.connman.StatusLogger;
import app.solrinia.analysis.AnalysisService;
import t3.common.license.License;
import t3.common.license.dialog.LicenseChoiceDialog;
import t3.common.license.dialog.LicenseDialog;
import t3.common.license.account.AccountLicense;
import t3.common.diagnostics.crash.CrashFileStore;
import t3.eldanex.gui.resources.Sidebar;
import t3.eldanex.gui.aggregation.AggregationComposite;
import t3.eldanex.gui.intellishell.tab.IntelliShellScriptTab;
import t3.eldanex.gui.history.CollectionHistoryTab;
import t3.eldanex.gui.editor.QueryBuilderPanel;
import t3.eldanex.gui.output.OutputPanel;
import t3.eldanex.gui.output.DefaultOutputPanel;
import t3.eldanex.gui.results.ResultPanel;
import t3.eldanex.gui.news.WhatsNewComposite;
import t3.eldanex.mongodb.app.AppController;
import t3.utils.shortcuts.ShortcutManager;
import t3.utils.shortcuts.Action2;
import t3.utils.state.PropertyBag;
import t3.utils.state.ParamMap;
import t3.utils.state.JsonReader;
import t3.utils.state.CopyOperation;
import t3.utils.docking.LayoutBuilder;
import t3.utils.docking.LayoutDataBuilder;
import t3.utils.docking.SplitPane;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.PrimaryTabComposite;
import t3.utils.ao.tabs.UndockedTabFolderShell;
import t3.utils.ao.tabs.TabContent;
import t3.utils.ao.tabs.TabManager;
import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.PropertyMap;
import t3.utils.settings.AppSettings;
import t3.utils.AppInfo;
import t3.utils.Platform;
import t3.utils.RecentAction;
import t3.utils.tasks.TaskState;
import t3.utils.document.MatchMode;
import t3.utils.gates.ToggleGate;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.CrashReportDialog;
import t3.utils.gui.dialogs.StartupDialog;
import t3.utils.gui.dialogs.WindowPlacer;
import t3.utils.gui.theming.Theme2;
import t3.utils.gui.styling.ThemeStyler;
import t3.utils.gui.styling.StandardThemeStyler;
import t3.utils.gui.styling.DarkThemeStyler;
import t3.utils.gui.icons.IconLoader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.apache.commons.io.FileUtils;
import org.apache.commons.math3.util.Pair;
import org.apache.tika.Tika;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;
import com.google.common.base.Strings;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.apache.commons.collections.CollectionUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import t3.eldanex.gui.intellishell.StackTab;
import t3.eldanex.gui.intellishell.tab.dialog.NewScriptDialog;
import t3.eldanex.gui.query.QueryDocument;
import t3.eldanex.gui.sqltab.SqlTabPanel;
import t3.schedule.model.ItemType;
import t3.tasks.types.ItemTypeDialog;
import t3.utils.Feature;
import t3.utils.FileDialogFilters;
import t3.utils.FileType;
import t3.utils.NodeTarget;
import t3.utils.NamedThread;
import t3.utils.TextUtils2;
import app.utils.connman.Connection3;
import t3.utils.docking.FileDialogBuilder;
import t3.utils.docking.Alerts;
import t3.utils.docsview.DuplicateCollectionListener;
import t3.utils.export.imports.ImportChoice;
import t3.utils.export.imports.ImportOptions;
import t3.utils.export.sources.CollectionScriptSource;
import t3.utils.export.sources.DatabaseScriptSource;
import t3.utils.export.wizard.task.ExportSettings;
import t3.utils.export.wizard.ExportTaskWizard;
import t3.utils.gui.dialogs.AboutDialog;
import t3.utils.gui.dialogs.PromptDialogs;
import t3.utils.gui.dialogs.SaveChoice;
import t3.utils.opentree.DataSourceNode;
import java.util.Objects;
import java.util.function.Function;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.TreeItem;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingTab;
import t3.eldanex.gui.index.IndexManagerView;
import t3.eldanex.gui.users.UsersView;
import t3.eldanex.gui.validator.ValidatorEditor;
import t3.eldanex.gui.validator.ValidatorInfo;
import t3.utils.analytics.ActivityLogger;
import app.utils.connman.ViewDefinition;
import t3.utils.ao.tabs.ConnectionBoundEditor;
import t3.utils.gui.dialogs.VersionPickerDialog;
import t3.utils.opentree.IndexGroupNode;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.IndexNode;
import t3.utils.opentree.UserItem;
import t3.utils.opentree.ViewSource;
import t3.utils.opentree.folders.BucketsFolder;
import t3.utils.opentree.folders.UsersNode;
import java.util.concurrent.TimeoutException;
import org.eclipse.jface.dialogs.InputDialog;
import t3.backend.history.store.HistoryStoreException;
import t3.eldanex.gui.currentops.CurrentOperationsTab;
import t3.eldanex.gui.query.QueryManagerTab;
import t3.eldanex.gui.roles.RolesTab;
import t3.eldanex.gui.stats.AllStatsFactory;
import t3.eldanex.gui.stats.CollectionStatsFactory;
import t3.eldanex.gui.stats.DatabaseStatsFactory;
import t3.eldanex.gui.stats.IndexPropertiesTab;
import t3.eldanex.gui.stats.ServerInfoTab;
import t3.eldanex.gui.stats.ServerStatusChartsTab;
import t3.eldanex.gui.stats.ServerStatusTab;
import t3.eldanex.gui.stats.StatsTab;
import t3.schedule.ui.TasksTab;
import t3.utils.CopyCanceledException;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionException;
import app.utils.connman.ViewInfo;
import t3.utils.connman.hosts.HostPort;
import t3.utils.export.TargetMode;
import t3.utils.opentree.GridFsBucketNode;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.RoleItem;
import t3.utils.opentree.folders.ConnectionHost;
import t3.utils.opentree.folders.GroupNode;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import org.bson.Document;
import org.eclipse.jface.viewers.StyledString;
import t3.eldanex.gui.validator.ValidatorSupport;
import t3.eldanex.gui.index.IndexStatus;
import t3.utils.export.CopyOptionsDialog;
import t3.utils.export.DuplicateMode;
import t3.utils.export.NameConflictDialog;
import t3.utils.export.InsertMode;
import t3.utils.opentree.SourceCollectionNode;
import t3.utils.opentree.IndexTargetNode;
import t3.utils.opentree.ViewNode;
import t3.utils.MongoNameValidator;
import t3.utils.ThrowableMessages;
import t3.utils.docsview.ConnectListener;
import t3.utils.tasks.exec.TaskExecutor;
import t3.utils.tasks.index.copy.IndexCopyTask;
import t3.utils.tasks.index.copy.IndexCopyProcessor;
import org.apache.commons.lang3.StringUtils;
import t3.aggregation.ui.AggregationPanel;
import t3.eldanex.gui.chart.ChartEditor;
import t3.utils.docsview.results.DocsResultsView;
import t3.eldanex.gui.filter.FilterEditor;
import t3.eldanex.gui.indexpanel.IndexPanel;
import t3.eldanex.gui.migrationtosql.MigrationToSqlTab;
import t3.eldanex.gui.outline.OutlinePanel;
import t3.utils.docsview.DocsViewPanel;
import t3.eldanex.gui.report.NewReportDialog;
import t3.eldanex.gui.schema.DashboardPanel;
import t3.eldanex.gui.schema.SchemaPanel;
import t3.eldanex.gui.scripting.ScriptPanel;
import t3.eldanex.gui.stats.StatsView;
import t3.eldanex.gui.tabs.TabSupport;
import t3.eldanex.gui.validation.ValidatorPanel;
import t3.eldanex.gui.locked.WelcomeTabBase;
import t3.output.format.Formatter;
import t3.utils.rendering.Renderer;
import t3.reports.ReportSource;
import t3.reports.model.Report;
import app.solrinia.analysis.AnalysisTab;
import t3.reports.ui.ReportDispatcher;
import t3.utils.DocumentFormatter;
import t3.utils.ErrorMessages;
import t3.utils.FeatureGate;
import t3.utils.docsview.DocsProvider;
import t3.utils.docsview.DocumentsView;
import t3.utils.collectionview.CollectionTabData;
import t3.utils.export.ImportJob;
import t3.utils.export.TransferJob;
import t3.eldanex.gui.gridfs.GridFsPanel;
import t3.utils.export.incremental.ExportTab;
import t3.utils.export.jsonimport.CollectionImportTab;
import t3.utils.export.tabs.CsvImporter;
import t3.utils.export.tabs.ExcelExporter;
import t3.utils.export.tabs.ExportWriter;
import t3.utils.export.tabs.XmlExporter;
import t3.utils.export.f.sqlimport.SqlImportTab;
import t3.utils.gui.dialogs.CollectionChooserDialog;
import t3.utils.tutorial.TutorialTab;
import t3.utils.query.QueryContext;
import t3.utils.settings.SettingsRegistry;
import t3.utils.tasks.ProgressTask;
import t3.utils.tasks.TaskOption;
import t3.utils.tasks.TaskRunner;
import t3.utils.tasks.view.LogPanel;
import t3.utils.tasks.view.TaskManager;
import t3.utils.opentree.folders.CollectionsFolder;
import t3.utils.opentree.folders.ViewsFolder;
import t3.utils.ui.tabs.CollectionContext;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import org.eclipse.jface.viewers.TreeViewer;
import t3.eldanex.gui.buckets.BucketTab;
import t3.eldanex.gui.index.IndexChangeNotifier;
import t3.eldanex.gui.index.IndexEventType;
import t3.eldanex.gui.mapreduce.MapReduceTab;
import t3.eldanex.gui.migrationfromsql.MigrationFromSqlTab;
import t3.eldanex.gui.reschema.ReschemaSource;
import t3.eldanex.gui.reschema.ReschemaTab;
import t3.eldanex.gui.reschema.UnitNameValidator;
import t3.eldanex.gui.reschema.model.UnitInputModel;
import t3.schedule.ScheduledTask;
import t3.schedule.TaskRunHistory;
import t3.sqlnosql.b.ConnectionSettings;
import jdbc.JdbcSession;
import t3.utils.FutureUtils;
import t3.utils.collectionview.CollectionTabBase;
import app.utils.connman.ConnectDialogFactory;
import app.utils.connman.ConnectionListener;
import app.utils.connman.ProductLicense;
import app.utils.connman.ConnectionItem;
import t3.utils.export.jsonimport.JsonImportTab;
import t3.utils.export.jsonimport.ResultTab;
import t3.utils.export.jsonimport.TransferTab;
import t3.utils.export.source.ConnectedScriptSource;
import t3.utils.export.source.ScriptSource;
import t3.utils.export.dialog.ExportFormat;
import t3.utils.gui.pages.PageDialog;
import t3.utils.lookup.ConnectionResolver;
import t3.utils.opentree.FunctionItem;
import t3.utils.opentree.NamedItem;
import java.util.stream.Stream;
import t3.eldanex.gui.editor.ShellMode;
import t3.eldanex.gui.functions.ItemPanel;
import t3.eldanex.gui.users.RoleManagerView;
import t3.eldanex.gui.users.UserManagerView;
import t3.utils.auth.model.RoleRecord;
import t3.utils.auth.model.UserRecord;
import t3.utils.opentree.IndexSpec;
import t3.utils.opentree.folders.FunctionsFolder;
import t3.utils.settings.DefaultView;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Tree;
import t3.common.license.NotificationUpdater;
import t3.common.license.account.LicenseCheck;
import t3.compare.sync.CompareSyncComposite;
import t3.compare.engine.ComparisonHandler;
import t3.datacompare.sync.DataCompareTab;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingJob;
import t3.eldanex.gui.editor.LoadCanceledException;
import t3.eldanex.gui.script.model.ScriptJob;
import t3.eldanex.gui.script.model.ScriptJobUnit;
import t3.eldanex.gui.history.CollectionTabs;
import t3.eldanex.gui.mapreduce.MapReduceComposite;
import t3.eldanex.gui.notices.MessageKey;
import t3.utils.gui.dialogs.notifications.Notification;
import t3.eldanex.gui.notifications.NotificationFactory;
import t3.eldanex.gui.reschema.ReschemaJob;
import t3.eldanex.gui.search.SearchTabs;
import t3.solrinia.CollectionTarget;
import t3.utils.TreeItemFinder;
import t3.utils.codegen.shell.ShellCodeGenerator;
import app.utils.connman.ProgressDialog;
import app.utils.connman.LockState;
import t3.utils.docking.LicensePopup;
import t3.utils.docking.TabContext;
import t3.utils.export.ExportJob;
import t3.utils.export.source.ExportSource;
import t3.utils.export.file.FileExportUnit;
import t3.utils.jobs.options.DefaultJobOptions;
import t3.utils.jobs.options.JobOptions;
import t3.utils.sqlexport.MigrationJob;
import t3.utils.opentree.ReplicaMemberNode;
import t3.utils.querymodel.ast.QueryNode;
import t3.utils.shell.ShellSettings;
import t3.utils.shell.ShellSource;
import t3.utils.ssh.SshConnectException;
import t3.utils.state.WindowStateProvider;
import t3.utils.state.WindowMemento;

public final class AppWindow implements WindowStateProvider {


    private static final String TYPE_NAME = "AppWindow";

    private static AppWindow instance;

    /**
     * Restores the window from the state saved under TYPE_NAME. Only a freshly built window
     * registers its state. Every call replaces the shared instance.
     */
    public static AppWindow getOrCreate(Shell parentShell) {
        PropertyBag rules = JsonReader.getInstance().load(TYPE_NAME);
        ParamMap params = new ParamMap("shell", parentShell);
        AppWindow window = CopyOperation.restore(AppWindow.class, rules,
                params);
        if (window == null) {
            window = new AppWindow(parentShell);
            window.registerState();
        }

        instance = window;
        return instance;
    }

    public static AppWindow getInstance() {
        return instance;
    }

    private MainMenuBuilder mainMenu;

    private AppController actionHandler;

    private AnalysisService analysisService;

    final List<Image> icons = new ArrayList<>();

    /**
     * Maps each shell to its menu builder: the main shell plus the shell of every tab folder
     * created later. Key handling looks up the active shell here.
     */
    protected HashMap<Shell, MainMenuBuilder> shellHandlers = new HashMap<>();

    private GlobalToolbarManager toolbarManager;

    private PrimaryTabComposite tabHost;

    private Timer licenseTimer;

    private Label statusLabel = null;

    private OutputPanel notificationArea;

    private SplitPane connectionsSash;
    Sidebar navigator;

    private boolean layoutPending;
    private int[] expandedWeights;
    private Listener resizeListener;
    private Sash sash;
    private Listener sashListener;

    /**
     * Unscaled pixel width of the collapsed tree. computeTreeWeights scales it, and the collapsed
     * drag uses five times this as each pane's minimum.
     */
    private static final int minPaneWidth = Platform.isLinux()
            ? 50
            : 42;

    private static final int PLATFORM_MARGIN = Platform.isWindows() ? 0 : 4;

    private final Set trackedItems = new LinkedHashSet<>();

    // Tracks if this window has been suspended, eg: because a model dialog is opened.
    private boolean suspended = false;
    // True if this window is being shutdown.
    private boolean shuttingDown;

    public static final String SETTINGS_PREFIX = "AppWindow.shell.";

    public Shell getShell() {
        return parentShell;
    }

    public Label getStatusLabel() {
        return statusLabel;
    }

    public StatusLogger createConnectionProvider() {
        return new DefaultStatusLogger(getShell());
    }

    public PrimaryTabComposite getTabs() {
        return tabHost;
    }
    
    public AppController getController() {
        return actionHandler;
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public boolean isAvailable() {
        return !isShuttingDown() && !isSuspended();
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    private final TaskManager taskManager = new TaskManager();
    private final TaskRunner taskRunner = new TaskRunner(taskManager);

    public void setAnalysisService(AnalysisService analysisService) {
        this.analysisService = analysisService;
    }

    public AnalysisService getAnalysisService() {
        return analysisService;
    }

    /** The documents view of the results the host's selected tab shows, or null. */
    public DocumentsView getDocumentsView(TabManager host) {
        DocsProvider provider = findDocsProvider(host);
        return provider == null ? null : provider.getDocumentsView();
    }

    public GridFsPanel getGridFsPanel(TabManager host) {
        return host.getContentOfType(GridFsPanel.class);
    }

    /** Lays the window out again once the current event is handled; calls until then lay it out once. */
    public void updateLayout() {
        if (layoutPending) {
            return;
        }
        layoutPending = true;
        parentShell.getDisplay().asyncExec(() -> {
            layoutPending = false;
            if (!parentShell.isDisposed()) {
                parentShell.layout(true, true);
            }
        });
    }

    /** What a new results tab is given: the page size it uses while it has no connection. */
    public CollectionTabData getContext() {
        return new CollectionTabData();
    }

    /** Runs a JSON, CSV or BSON import as a task of the operations view. */
    public void runJob(ImportJob job, boolean runInBackground) {
        runImportTask("Import", job::execute, runInBackground);
    }

    /** Runs a collection import as a task of the operations view. */
    public void runJob(TransferJob job, boolean runInBackground) {
        runImportTask("Collection Import", job::execute, runInBackground);
    }

    private void runImportTask(String title, Callable<Long> job, boolean runInBackground) {
        ProgressTask task = taskRunner.newTask().title(title).start();
        taskRunner.run(() -> {
            try {
                task.finish(null, job.call() + " documents imported");
            } catch (Exception e) {
                task.fail(title + " failed", e);
                if (!runInBackground) {
                    parentShell.getDisplay().asyncExec(() -> MessageDialogs.showError(parentShell, title + " failed", e));
                }
            }
            return null;
        }, title);
        refreshViews();
    }

    /** Asks for a name and creates the collection in the database selected in the tree. */
    public void addCollection() {
        TreeItem[] selection = getConnectionTree().getSelection();
        if (selection.length == 0 || !(selection[0].getData() instanceof DatabaseNode)) {
            return;
        }
        DatabaseNode database = (DatabaseNode) selection[0].getData();
        InputDialog dialog = new InputDialog(parentShell, "Add Collection", "Collection name:", "",
                name -> MongoNameValidator.validateCollectionName(name).stream().findFirst().orElse(null));
        if (dialog.open() != Window.OK) {
            return;
        }
        try {
            database.getConnection().getDatabase(database.getName()).createCollection(dialog.getValue());
            onCollectionCreated(database, dialog.getValue(), false, List.of());
        } catch (RuntimeException e) {
            showCollectionError(e);
        }
    }

    final Shell parentShell;

    private AppWindow(Shell parentShell) {
        this.parentShell = parentShell;

        // Load the application icons
        AppInfo.loadIcons(icons);
        Window.setDefaultImages(icons.toArray(new Image[0]));
        final Rectangle clientArea = WidgetUtils.getMonitor(parentShell).getBounds();
        // The minimum size is a third of the monitor, but never below 400 pixels. For example, a
        // 1920x1080 monitor gives 640x400, because 1080/3 = 360 is raised to 400.
        parentShell.setMinimumSize(Math.max(clientArea.width / 3, 400), Math.max(clientArea.height / 3, 400));

        parentShell.setImages(Window.getDefaultImages());
        parentShell.addShellListener(new MainShellCloseAdapter(this));

        ThemeStyler themeStyler = Theme2.INSTANCE.isDark() ? new DarkThemeStyler() : new StandardThemeStyler();

        // Style the icons to match the current theme
        IconLoader.INSTANCE.applyStyler(themeStyler);

        if (AppInfo.isDevelopment()) {
            themeStyler.enableDevelopmentMode();
        }

        // Builds the menus, sash and tabs before the shell bounds are restored and before the
        // title and license notices touch the shell.
        initLayout();

        WidgetUtils.restoreShellBounds(parentShell, SETTINGS_PREFIX);
        MatchMode.initColours();
        scheduleLicenseNotifications();
        showLicenseBanner();
        doNothing();
        checkOracleChange();

        // A change to the date display time zone or format closes the session.
        AppSettings.getInstance().addChangeListener(keys -> {
            if (keys.contains("dateDisplayTimeZone") || keys.contains("dateDisplayFormat")) {
                closeSession();
            }
        });
    }

    // Restores the layout of the connection tree and the task bar from a saved state.
    AppWindow(WindowMemento snapshot, ParamMap params) {
        // Delegates to the private constructor first, so connectionsSash and navigator exist
        // before the saved weights are applied. With empty properties the default layout stays.
        this((Shell) params.get("shell"));
        PropertyMap properties = snapshot.getProperties();
        if (properties.isEmpty()) {
            return;
        }
        // Whenever properties is non-empty, the weights key is expected to be present.
        List<Integer> weights = (List<Integer>) properties.get("window.openConnectionsTree.weights");
        connectionsSash.setWeights(Ints.toArray(weights));
        runAfterRestore(() -> {
            // The collapsed flag must be present, because unboxing a null Boolean throws.
            if ((Boolean) properties.get("window.openConnectionsTree.collapsed")) {
                navigator.collapseSidebar();
            }
            expandedWeights = Ints.toArray((List<Integer>) properties.get("window.openConnectionsTree.expandedWeights"));
            List<Integer> treeViewWeights = (List<Integer>) properties.get("window.openConnectionsTree.treeViewWeights");
            SplitPane treeSplitPane = navigator.getSplitPane();
            // Saved tree weights are applied only if their count matches the current number of
            // panes; otherwise the defaults stay.
            if (treeViewWeights.size() == treeSplitPane.getChildren().length) {
                navigator.setSplitWeights(treeViewWeights);
            }
            Boolean minimized = (Boolean) properties.get("window.taskBar.minimized");
            Boolean poppedOut = (Boolean) properties.get("window.taskBar.poppedOut");
            // A missing minimized flag counts as minimized and a missing poppedOut flag as not
            // popped out. So the task bar is shown only when minimized was saved as false and it
            // was not popped out.
            boolean taskBarMinimized = minimized == null ? true : minimized.booleanValue();
            if (!(poppedOut == null ? false : poppedOut.booleanValue()) && !taskBarMinimized) {
                navigator.showOperationsTab();
            }
        });
    }

    public void showWindow() {
        parentShell.open();
        parentShell.setActive();
        parentShell.forceActive();
    }

    /**
     * Does nothing more if enforceLicense closed the window. The crash report opens through
     * syncExec, so the caller waits for it to run. The connection manager and startup dialog are
     * queued with asyncExec to run later.
     */
    public void runStartupChecks() {
        if (!enforceLicense()) {
            WindowPlacer.placeOnScreen(parentShell);
            if (CrashFileStore.getInstance().removeCrashFile()) {
                parentShell.getDisplay().syncExec(() -> new CrashReportDialog(parentShell).open());
            }
            if (AppSettings.getInstance().isShowConnectionManager()) {
                parentShell.getDisplay().asyncExec(() -> actionHandler.showConnectionManager(true));
            }
            if (AppSettings.getInstance().isShowStartupDialog()) {
                // The flag is cleared and saved before the dialog is queued, so the startup dialog
                // appears only once.
                AppSettings.getInstance().setShowStartupDialog(false);
                AppSettings.getInstance().save();
                parentShell.getDisplay().asyncExec(() -> new StartupDialog(parentShell).open());
            }
        }
    }

    // Keeps asking for a license until a valid one is present; returns true if the window was closed.
    private boolean enforceLicense() {
        if (AppInfo.getBuild().requiresLicense()) {
            // Choice 0 opens the license dialog, reloads and checks again. Choice 1 closes the
            // shell. Any other choice shows the choice dialog again. The loop also ends if the
            // shell gets disposed.
            while (!currentLicense().isActive()) {
                if (parentShell.isDisposed()) {
                    return true;
                }
                int choice = new LicenseChoiceDialog(parentShell, AppInfo.getRemoteLicense() instanceof AccountLicense).open();
                if (choice == 0) {
                    LicenseDialog.show(parentShell, true);
                    AppInfo.refreshLicense();
                    continue;
                }
                if (choice == 1) {
                    parentShell.close();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Local-license builds check AppInfo.getLicense; all others check the remote license.
     */
    private License currentLicense() {
        if (AppInfo.getBuild().usesLocalLicense()) {
            return AppInfo.getLicense();
        }
        return AppInfo.getRemoteLicense();
    }

    public void resetTabs() {
        TabManager.closeAllManagers();
    }

    private boolean shouldOpenNews() {
        ServerVersion.Release currentAppRelease = AppInfo.getBuild().getRelease();

        // A release dismissed at or above the current one suppresses the news even if news is
        // enabled.
        if (AppSettings.getInstance().getNewsDismissedRelease().isAtLeast(currentAppRelease)) {
            return false;
        }

        ServerVersion.Release lastSeenRelease = AppSettings.getInstance().getLastNewsRelease();
        // A null last-seen release means the news was never seen for any release.
        boolean alreadySeen = lastSeenRelease != null && lastSeenRelease.isAtLeast(currentAppRelease);
        boolean userWantsNews = AppSettings.getInstance().isShowWhatsNew();

        return !alreadySeen && userWantsNews;
    }

    private void openNewsIfNeeded() {
        if (shouldOpenNews()) {
            AppWindow.getInstance().openWhatsNew();
        }
    }

    private void openWhatsNew() {
        openWhatsNewTab(instance.getTabs().getFocusedFolder());
    }

    /**
     * Reuses an open What's New tab instead of creating a second one. If creating the pane fails
     * with SWTError, it logs the error and shows no tab.
     */
    void openWhatsNewTab(DockTabFolder tabFolder) {
        DTabItem tabItem = WhatsNewComposite.findTab();
        WhatsNewComposite newsPane;
        if (tabItem == null) {
            try {
                newsPane = WhatsNewComposite.create(tabFolder);

                // now create the tab item to show the news
                tabItem = tabFolder.getOwner().addTab(tabFolder, false);
                tabItem.setShowClose(true);
                tabItem.setText("What's New");
            } catch (SWTError e) {
                Logger.error(e, "What's New Tab cannot be created");
                return;
            }
        } else {
            newsPane = (WhatsNewComposite) tabItem.getTabControl();
        }
        tabItem.setControl(newsPane);
        tabFolder.setSelection(tabItem);
        newsPane.setFocus();
    }

    protected void createInitialTabs(boolean addNewQueryTab) {
        tabHost.refreshWindow(addNewQueryTab, false);
    }

    protected void initLayout() {
        parentShell.setLayout(LayoutBuilder.create().columns(1).equalWidth(false).margins(0, 0).spacing(0, 0).margins(0, 0, 0, 0).build());

        mainMenu = new MainMenuBuilder(this, null, true);
        mainMenu.installMenuBar(parentShell);
        shellHandlers.put(parentShell, mainMenu);

        // Remembers which of the application's shells is active
        final ActiveShellTracker shellTracker = new ActiveShellTracker();
        parentShell.addShellListener(shellTracker);

        // Key events are offered to the active shell's shortcuts first, then to the global ones;
        // a handled event is consumed.
        final Supplier<MainMenuBuilder> resolveHandler = () -> {
            Shell active = shellTracker.getActiveShell();
            MainMenuBuilder handler = getHandler(active);
            if (handler == null) {
                Logger.debug("no shell menu found for shell: " + active);
            }
            return handler;
        };
        final Listener keyDown = event -> {
            // Skips events that an earlier filter has already consumed.
            if (!event.doit) return;
            MainMenuBuilder handler = resolveHandler.get();
            if (handler != null && handler.getShortcutTable().processKeyDown(event.keyCode, event.stateMask)) {
                event.doit = false;
                return;
            }
            if (ShortcutManager.INSTANCE.getShortcutTable().processKeyDown(event.keyCode, event.stateMask)) {
                event.doit = false;
            }
        };
        final Listener traverse = event -> {
            if (!event.doit) return;
            MainMenuBuilder handler = resolveHandler.get();
            if (handler != null && handler.getShortcutTable().processTraverse(event.keyCode, event.stateMask)) {
                event.doit = false;
                return;
            }
            if (ShortcutManager.INSTANCE.getShortcutTable().processTraverse(event.keyCode, event.stateMask)) {
                event.doit = false;
            }
        };
        parentShell.getDisplay().addFilter(SWT.KeyDown, keyDown);
        parentShell.getDisplay().addFilter(SWT.Traverse, traverse);

        GlobalToolbarManager.install(this);

        // Quick-connect shortcuts
        for (Action2 action : ConnectionManager.QUICK_CONNECT_ACTIONS) {
            // Each quick-connect action is enabled only when the controller can quick-connect it.
            // Triggering it connects every one of its targets.
            ShortcutManager.INSTANCE.getShortcutTable()
                    .bind(action)
                    .when(v -> actionHandler.canQuickConnect(action))
                    .then(() -> actionHandler.getQuickConnectTargets(action)
                            .forEach(p -> actionHandler.connect(p, true,
                                                           ConnectionSource.QUICK_CONNECT)));
        }

        notificationArea = new DefaultOutputPanel(parentShell, SWT.NONE);

        connectionsSash = new SplitPane(parentShell, SWT.NONE);
        navigator = new Sidebar(connectionsSash, this);
        // Any resize of the navigator saves the window state.
        navigator.addListener(SWT.Resize, e -> {
            saveState();
        });
        expandedWeights = new int[]{2, 5};

        Consumer<DockTabFolder> onNewTabFolder = locationFolder -> {
            MainMenuBuilder menuBuilder = new MainMenuBuilder(this, locationFolder.getOwner());
            menuBuilder.create();
            shellHandlers.put(locationFolder.getShell(), menuBuilder);
            locationFolder.getShell().addShellListener(shellTracker);
        };

        tabHost = PrimaryTabComposite.create(connectionsSash, onNewTabFolder);
        mainMenu.setDocumentHost(tabHost);

        connectionsSash.setLayoutData(LayoutDataBuilder.create().align(SWT.FILL, SWT.FILL).indent(0, 0).span(1, 1).grab(true, true).build());
        connectionsSash.setWeights(new int[]{25, 75}); // 25% for explorer, 75% for workspace

        // Attached only while the tree is collapsed (see collapseTree). It recomputes the weights
        // on every shell resize so the tree keeps its fixed pixel width.
        resizeListener = (e) -> {
            connectionsSash.setWeights(computeTreeWeights());
        };

        final String sashKey = "AppWindow.lhs_rhs_sash.";
        WidgetUtils.trackSashWeights(parentShell, sashKey, connectionsSash, e -> {
            if (connectionsSash.isDisposed()) {
                return;
            }

            // While collapsed, the expanded weights are stored instead of the narrow collapsed
            // ones, so a restored layout comes back expanded. The key is per monitor.
            if (navigator.isCollapsed()) {
                AppSettings.getInstance().getLayoutStore().putWeights(sashKey + WidgetUtils.getMonitorKey(parentShell), expandedWeights);
            } else {
                AppSettings.getInstance().getLayoutStore().putWeights(sashKey + WidgetUtils.getMonitorKey(parentShell), connectionsSash.getWeights());
            }
        });

        // Whatever weights the sash holds after tracking is set up become the weights to restore
        // on expand.
        expandedWeights = connectionsSash.getWeights();

        connectionsSash.setWeights(expandedWeights);

        navigator.layout(true, true);

        // Once the split pane has created its sash, keep the collapsed tree at a minimum width while dragging
        parentShell.getDisplay().asyncExec(() -> {
            if (parentShell.isDisposed()) {
                return;
            }

            final int TEN_MILISECONDS = 10;
            // Both deferred runs check for disposal, since the shell may close before either of
            // them runs.
            parentShell.getDisplay().timerExec(TEN_MILISECONDS, () -> {
                if (parentShell.isDisposed()) {
                    return;
                }

                Control[] controls;
                try {
                    controls = connectionsSash.getChildren();
                } catch (SWTException ex) {
                    if (ex.code == 24) { // widget disposed
                        return;
                    }

                    throw ex;
                }

                for (Control control : controls) {
                    if (control instanceof Sash) {
                        sash = (Sash) control;
                        // Keeps the sash's first Selection listener so collapseTree can detach it
                        // and expandTree can reattach it. While it is detached, dragging the sash
                        // does not move the panes of a collapsed tree.
                        sashListener = control.getListeners(SWT.Selection)[0];
                        control.addListener(SWT.MouseUp, mouseEvent -> {
                            // Releasing the sash while the tree is collapsed turns the drag into
                            // an expand. The cursor's x offset widens the left pane and narrows
                            // the right one, and each pane is clamped to at least minTreeWidth
                            // (250 pixels on Linux, 210 elsewhere).
                            if (navigator.isCollapsed()) {
                                Control controlContainer = connectionsSash.getChildren()[0];
                                Control treeContainer = connectionsSash.getChildren()[1];
                                Rectangle controlBounds = controlContainer.getBounds();
                                Rectangle treeBounds = treeContainer.getBounds();
                                Rectangle sashBounds = control.getBounds();
                                int minTreeWidth = minPaneWidth * 5;
                                Point currentCursorPosition = Display.getCurrent().getCursorLocation();
                                Point cursorLocationInSashParent = Display.getCurrent().getFocusControl().toControl(currentCursorPosition);
                                // Total span from the left pane's start to the right pane's end.
                                // Both clamps share this span out so the two widths plus the sash
                                // fill it.
                                int previousTreeWidth = treeBounds.x + treeBounds.width - controlBounds.x;
                                controlBounds.width += cursorLocationInSashParent.x;
                                treeBounds.x += cursorLocationInSashParent.x;
                                treeBounds.width -= cursorLocationInSashParent.x;

                                if (controlBounds.width < minTreeWidth) {
                                    controlBounds.width = minTreeWidth;
                                    treeBounds.x = controlBounds.x + controlBounds.width + sashBounds.width;
                                    treeBounds.width = previousTreeWidth - treeBounds.x;
                                }

                                if (treeBounds.width < minTreeWidth) {
                                    controlBounds.width = previousTreeWidth - minTreeWidth - sashBounds.width;
                                    treeBounds.x = controlBounds.x + controlBounds.width + sashBounds.width;
                                    treeBounds.width = minTreeWidth;
                                }

                                // The pixel widths are stored directly as weights; only their
                                // ratio matters to the split pane.
                                expandedWeights = new int[]{controlBounds.width, treeBounds.width};
                                navigator.expandSidebar();
                            }
                        });
                    }
                }
            });
        });
        updateTitle();

        AppInfo.getLicenseWatcher().onChange(this::updateTitle);

        // The icons were loaded by this window, so they are disposed with its shell. Null entries
        // are skipped.
        parentShell.addDisposeListener(e -> {
            for (Image image : icons) {
                if (image != null) {
                    image.dispose();
                }
            }
        });

        // The nested call opens the news only after the undocked tab shells have been reopened.
        runAfterRestore(() -> {
            UndockedTabFolderShell.openUndockedShells(tabHost, onNewTabFolder);
            runAfterRestore(this::openNewsIfNeeded);
        });
    }

    private void updateTitle() {
        if (WidgetUtils.isDisposed(parentShell)) {
            return;
        }
        parentShell.setText(buildTitle());
    }

    private String buildTitle() {
        License lic = AppInfo.getLicense();

        // Trial licenses omit the edition name and get " - Full product trial" appended.
        String title = AppInfo.getName() + (lic.isTrial() ? "" : " " + lic.getEdition().displayString()) + " for ";
        if (ToggleGate.getTargetName() != null) {
            title += ToggleGate.getTargetName();
        } else {
            title += "MongoDB";
        }
        if (lic.isTrial()) {
            title += " - Full product trial";
        }
        // Development runs append the contents of ../.git/HEAD, or "<unknown>" if reading it
        // fails. The file part is left out when it cannot be read.
        if (AppInfo.isDevelopment()) {
            title += " [development";
            File headFile = new File("../.git/HEAD");
            if (headFile.canRead()) {
                String gitInfo = "<unknown>";
                try {
                    gitInfo = FileUtils.readFileToString(headFile, "UTF-8")
                            .trim();
                } catch (IOException e) {
                    // Ignore
                }
                title += ", " + gitInfo;
            }
            title += "]";
        }
        return title;
    }

    /**
     * The sash is null until the deferred timer in initLayout has found it. Before that, only the
     * weights and the resize listener change.
     */
    public void expandTree() {
        connectionsSash.setWeights(expandedWeights);
        parentShell.removeListener(SWT.Resize, resizeListener);

        if (null != sash) {
            sash.addListener(SWT.Selection, sashListener);
        }

        saveState();
    }

    public void collapseTree() {
        // this will save the expanded weights used internally
        expandedWeights = connectionsSash.getWeights();
        connectionsSash.setWeights(computeTreeWeights());
        parentShell.addListener(SWT.Resize, resizeListener);

        if (null != sash) {
            sash.removeListener(SWT.Selection, sashListener);
        }

        saveState();
    }

    /**
     * Weights are parts per million of the client area, so the collapsed tree keeps a fixed pixel
     * width. For example, a scaled width of 42 in a 1400-pixel client area gives 30000 and 970000,
     * about 3% and 97%. The client area width must not be zero, since the integer division would
     * throw.
     */
    private int[] computeTreeWeights() {
        int clientAreaWidth = parentShell.getClientArea().width;
        // current weights, untouched
        int[] weights = connectionsSash.getWeights();
        // first child gets just the minimum pane width
        weights[0] = (1000000 * WidgetUtils.scale(minPaneWidth)) / clientAreaWidth;
        // second children gets all that's left
        weights[1] = 1000000 - weights[0];

        return weights;
    }

    // Updates the menu and toolbar state of the container's shell for the kind of tab it shows.
    public void dispatchSelection(TabManager container) {
        if (container == null || container.isDisposed()) {
            return;
        }

        Shell shell = container.getShell();
        if (WidgetUtils.isDisposed(shell)) {
            return;
        }

        // The checks run in priority order and the first match wins, so a container holding
        // several kinds of content gets the earliest kind's menu.
        AggregationComposite pipeline = getRecordView(container);
        ResultPanel resultPanel = container.getContentOfType(ResultPanel.class);
        QueryBuilderPanel queryBuilder = getSearchPanel(container);
        IntelliShellScriptTab scriptTab;

        if (container.getContentOfType(CollectionTab.class) != null) {
            applyEditingState(shell);
        } else if (getReportTemplate(container) != null) {
            applyReadOnlyState(shell);
        } else if (getFilterPanel(container) != null) {
            applyStateWithExtras(shell, true);
        } else if (container.getContentOfType(MapReduceComposite.class) != null) {
            applyAdvancedState(shell);
        } else if (getExplainPanel(container) != null) {
            applyOnlyShowState(shell);
        } else if (pipeline != null) {
            pipeline.updateActionState();
        } else if (container.getContentOfType(CompareSyncComposite.class) != null) {
            applyExecState(shell);
        } else if (getExportWriter(container) != null ||
                getCsvImporter(container) != null ||
                getJsonExporter(container) != null ||
                getXmlExporter(container) != null ||
                getExcelExporter(container) != null ||
                getPdfExporter(container) != null) {
            applyViewState(shell);
        } else if (getBackupExporter(container) != null) {
            applyLimitedState(shell);
        } else if (getSearchPanel(container) != null) {
            queryBuilder.updateMenuState();
        } else if (container.getContentOfType(TasksTab.class) != null) {
            applyWithHint(shell);
        } else if (container.getContentOfType(UserManagerView.class) != null) {
            applyWithHintAlt(shell);
        } else if (container.getContentOfType(RoleManagerView.class) != null) {
            // The role manager and the role editor share one menu.
            applyNoEditState(shell);
        } else if (container.getContentOfType(RolesTab.class) != null) {
            applyNoEditState(shell);
        } else if (getStatsView(container) != null) {
            applyEmpty(shell);
        } else if (container.getContentOfType(CurrentOperationsTab.class) != null) {
            applyEmptyState(shell);
        } else if (getLogPanel(container) != null) {
            applyBasic(shell);
        } else if (resultPanel != null) {
            resultPanel.updateMenuState();
        } else if (getSortPanel(container) != null) {
            applyExpandAll(shell);
        } else if (getTransformPanel(container) != null) {
            applyNoDataFilter(shell);
        } else if (getMaskingPanel(container) != null) {
            applyFilterAndSort(shell);
        } else if ((scriptTab = getSyncPanel(container)) != null) {
            applyToItem(shell, scriptTab);
        } else if (getChartEditor(container) != null) {
            applyWithFlags(shell, true);
        } else if (getDocsPanel(container) != null) {
            applyDefault(shell);
        } else if (getScriptPanel(container) != null) {
            applyNoDataOnly(shell);
        } else if (container.getContentOfType(DataCompareTab.class) != null || getSchemaPanel(container) != null) {
            applyExpandFlag(shell);
        } else if (container.getContentOfType(ReschemaTab.class) != null) {
            applyAndSelectStyle(shell);
        } else if (getHelpPanel(container) != null) {
            refreshAfterApplyAlt(shell);
        } else if (getProfilePanel(container) != null) {
            refreshShell(shell);
        } else if (container.getContentOfType(CollectionHistoryTab.class) != null) {
            updateToolbarState(shell, true);
            mainMenu.setEditActionsEnabled(false, false);
            mainMenu.setRunActionsEnabled(false);
        } else {
            // In the fallback case defaults are enabled for every shell, but the toolbar items
            // only for the main shell.
            getHandler(shell).applyPermissions(new ComponentOptions()
                    .enableOption15());

            if (isMainShell(shell)) {
                enableToolbarItems();
            }

            updateToolbarState(shell, false);
        }
    }

    public boolean confirmExit() {
        boolean exit = true;

        // Only running tasks that are both user-visible and abortable ask for confirmation; other
        // tasks never block exit.
        int count = (int) getTaskManager().getTasks().stream()
                .filter(op -> op.getState() == TaskState.RUNNING)
                .filter(op -> op.isUserVisible() && op.isAbortable())
                .count();

        if (count > 0) {
            // The task bar is shown before asking, so the running operations are visible behind
            // the dialog.
            navigator.showOperationsTab();
            exit = confirmAbortOperations(count);
        }
        return exit;
    }

    private boolean confirmAbortOperations(int intCount) {
        String prefix;
        if (intCount == 1) {
            prefix = "There is still 1 operation running in the background.";
        } else {
            prefix = String.format("There are still %d operations running in the background.", intCount);
        }
        String message = prefix + "\n\n" + "Closing " + AppInfo.getName() + " will abort the operations. Do you want to exit anyway?";

        return MessageDialogs.confirm(parentShell, "Running operations", message, "Exit");
    }

    public void beginShutdown()
    {
        // Set before the controller shuts down, so isAvailable already returns false during
        // shutdown.
        shuttingDown = true;
        actionHandler.shutdown();
    }

    public void closeThen(Runnable decideOperation) {
        // The listener is added before close so that it receives this very close.
        parentShell.addShellListener(new ShellCloseRunner(this, decideOperation));
        parentShell.close();
    }

    // Opens the document shown by the selected tab of the folder's owner, if it holds one.
    public void onTabSelected(DockTabFolder selected) {
        TabManager owner = selected.getOwner();
        if (owner == null) return;

        DTabItem selectedTab = owner.getSelectedTab();
        if (selectedTab == null) return;

        TabContent tabControl = selectedTab.getTabControl();
        // For a script tab, the selected inner panel decides what to open.
        if (tabControl instanceof IntelliShellScriptTab) {
            tabControl = ((IntelliShellScriptTab) tabControl).getSelectedPanel();
        }

        if (tabControl instanceof RecentAction) {
            openDocument((RecentAction) tabControl);
        }
    }

    public void openDocument(RecentAction document) {
        // The feature access check and the confirmation must both pass before any file is chosen
        // or opened.
        if (!AppInfo.checkFeature(document.getShell(), document.getAppFeature())) {
            return;
        }
        if (!canClose(document)) {
            return;
        }
        openScriptFiles(document, chooseFiles(document));
    }

    public void openDocumentFile(RecentAction document, String path) {
        if (!AppInfo.checkFeature(document.getShell(), document.getAppFeature())) {
            return;
        }
        if (!canClose(document)) {
            return;
        }
        openScriptFiles(document, new ArrayList<>(List.of(new File(path))));
    }

    // Files over 20 MB, or whose size cannot be read, count as too large.
    public boolean isFileTooLarge(File file) {
        try {
            // The limit is 20 * 1024 * 1024 bytes; a file of exactly that size is still accepted.
            return Files.size(file.toPath()) > 20971520L;
        } catch (IOException e) {
            return true;
        }
    }

    // Returns whether the file looks binary, together with its detected media type.
    public Pair detectBinary(File file) {
        try {
            String mediaType = new Tika().detect(file);
            return new Pair(Boolean.valueOf(!mediaType.startsWith("text/") && !mediaType.equals("application/javascript")), mediaType);
        } catch (IOException e) {
            return new Pair(Boolean.valueOf(true), null);
        }
    }


    /**
     * When true, export and import act on the connection tree even without a selection there.
     */
    private boolean busy;


    /**
     * Opens the files selected by the user in a dialog box or by drag and drop.
     *
     * @param document view the first file is opened in
     * @param files    List of files to be opened
     */
    private void openScriptFiles(final RecentAction document,
            final List<File> files) {

        // Nothing to open, so no thread is started.
        if (files.isEmpty()) {
            return;
        }
        // Open the files in a background thread, updating the view after each file
        NamedThread openFilesThread;
        // File checks and opening run off the display thread. Every dialog goes through syncCall,
        // syncExec or asyncExec.
        openFilesThread = new NamedThread(() -> {
            // Starts as the given document so the first file opens there. It is reset to null only
            // after a successful open, so after a failed open the next file reuses the same view
            // instead of creating another.
            RecentAction targetView = document;
            Map<File, Exception> exceptions = new HashMap<>();
            // Files that are not opened, reported in one popup box afterwards
            List<File> oversizeFiles = new ArrayList<>();
            // Three states: null until the user is asked, true if they declined unsupported files,
            // false if they agreed. The question is asked at most once per call.
            Boolean skipUnsupported = null;

            for (File file : files) {
                // Large files are rejected and cannot be opened
                if (isFileTooLarge(file)) {
                    oversizeFiles.add(file);
                } else {

                    // Check that the file type being opened is supported
                    Pair<Boolean, String> check = detectBinary(file);
                    if (check.getFirst()) {
                        // Ask only once for all unsupported files
                        if (skipUnsupported == null) {
                            String msg;
                            // The wording depends on how many files were selected, not on how many
                            // are unsupported. For example, 3 files with 1 unsupported get the
                            // plural text.
                            if (1 < files.size()) {
                                msg = "Some of the selected files type might not be supported. "
                                        + "Do you still want to try open them?";
                            } else {
                                msg = "The selected file is of file type '%s' and might not be supported. "
                                        + "Do you still want to try open it?";
                                msg = String.format(msg, check.getSecond());
                            }
                            final String message = msg;
                            // syncCall blocks this background thread until the user answers. The
                            // answer is inverted so true means skip.
                            skipUnsupported = !parentShell.getDisplay()
                                    .syncCall(() -> MessageDialogs.confirm(
                                            getShell(), TextUtils2
                                                    .pluralize(
                                                            "Unsupported file",
                                                            files.size()),
                                            message));
                        }
                        if (skipUnsupported) {
                            // Declined files share the oversize list so that one removeAll drops
                            // both kinds.
                            oversizeFiles.add(file);
                            continue;
                        }
                    }

                    // Open first file in the original view, subsequent files in new views
                    if (targetView == null) {
                        // May be null after a timeout or an unknown prototype. That file is then
                        // skipped and nothing is recorded for it in exceptions.
                        targetView = (RecentAction) openAndWait(
                                document);
                    }
                    if (targetView != null) {
                        try {
                            targetView.openFile(file.getPath());
                            targetView = null;
                        } catch (Exception x) {
                            exceptions.put(file, x);
                        }
                    }
                }
            }

            if (!oversizeFiles.isEmpty()) {
                // Taken before removeAll so the message reflects the original selection size.
                // removeAll changes the caller's list, so that list must be modifiable.
                int ct = files.size();
                // Remove skipped files from opening list
                files.removeAll(oversizeFiles);

                // Report oversized files unless the user declined the unsupported ones
                if (skipUnsupported == null || !skipUnsupported) {
                    // Reached only when nobody declined unsupported files. After a refusal, files
                    // rejected for size are dropped without any message.
                    String msg;
                    if (1 < ct) {
                        // The 20MB here is fixed text and does not read the limit used by
                        // isLargeFile.
                        msg = "Some of the selected files are bigger than 20MB and could not be opened.";
                    } else {
                        msg = "The selected file is bigger than 20MB and could not be opened. Please select another file.";
                    }
                    parentShell.getDisplay()
                            .asyncExec(() -> MessageDialog.openError(
                                    getShell(), TextUtils2
                                            .pluralize("Unsupported file", ct),
                                    msg));
                }

                // Exit if all files have been discarded
                if (files.isEmpty()) {
                    // Every file was skipped, so no view was created and no open was attempted.
                    // There is nothing left to select or report.
                    return;
                }
            }

            // Select a newly created view that was left without a file
            if (null != targetView && targetView != document) {
                // A view still held here was created by openAndWait, but its openFile threw,
                // because a successful open resets targetView. Its tab is made selectable so the
                // user can reach it.
                final RecentAction finalTargetView = targetView;
                parentShell.getDisplay()
                        .syncExec(() -> markActive(finalTargetView));
            }

            // Open async error box for any errors found during file opens
            if (!exceptions.isEmpty()) {
                // The title uses the original document's file type for all files, including those
                // opened in new views.
                final FileType fileType = document.getFileType();
                final Map<File, Exception> finalExceptions = exceptions;
                parentShell.getDisplay()
                        .asyncExec(
                                () -> MessageDialogs
                                        .showError(getShell(),
                                                fileType.getName() + " Errors",
                                                formatErrors(finalExceptions)));
            }
        }, "DataTool::openScript");

        openFilesThread.start();
    }

    /**
     * Applies the layout stored for the given view's tab item to its folder.
     *
     * @param prototypeNotion view holding the layout to apply.
     */
    public void openPrototypeView(final TabContent prototypeNotion) {
        DockTabFolder tabFolder;
        TabManager tabManager;

        tabFolder = prototypeNotion.getFolder();
        tabManager = tabFolder.getOwner();
        // The layout is captured from the prototype's own tab item and applied back to its own
        // folder.
        Map prototypeParams = tabManager
                .describeTab(prototypeNotion.getTabItem(), true);
        tabManager.restoreTab(tabFolder,
                new PropertyMap(prototypeParams), false);
    }

    /**
     * Produces a view based on the given prototype, and waits up to 30 seconds
     * for the construction to finish before returning the component, or null.
     *
     * @param prototype prototype view to process.
     * @return the created component, or null.
     */
    private Object openAndWait(Object prototype) {
        // A fresh lock per call, so a notify only wakes the caller that asked for this view.
        Object props = new Object();

        // The lock is taken before asyncExec and released only inside wait, so the display
        // thread's callbacks block on it until this thread is waiting. Without this, a fast notify
        // could be missed and the full 30 seconds spent.
        synchronized (props) {
            final AtomicReference<Object> output = new AtomicReference<>();
            // Open view on SWT thread, receive output for it
            parentShell.getDisplay().asyncExec(
                    () -> dispatchPrototype(prototype, proto -> {
                        output.set(proto);
                        // Notify creation complete
                        synchronized (props) {
                            props.notify();
                        }
                    }, (Consumer<Exception>) error -> {
                        MessageDialogs.showError(getShell(),
                                "Error Opening View", error);
                        synchronized (props) {
                            props.notify();
                        }
                    }));

            try {
                // Waits at most 30000 ms (30 seconds). The runnable runs on the display thread, so
                // calling this from that thread blocks it until the timeout and then returns null.
                // A callback arriving after the timeout sets output that nobody reads.
                props.wait(30000L);
            } catch (InterruptedException err) {
                Thread.currentThread().interrupt();
            }

            // Null after a timeout, an interrupt or the error path, since only the consumer sets
            // output.
            return output.get();
        }
    }

    /**
     * Opens a new view like the given prototype and passes it to the consumer.
     *
     * @param prototype    view to be copied.
     * @param consumer     receives the created view.
     * @param errorHandler receives the error for unknown prototypes.
     */
    private void dispatchPrototype(Object prototype,
            Consumer consumer,
            Consumer errorHandler) {

        // A stacked tab has no view of its own; open one in its folder instead
        if (prototype instanceof StackTab) {
            // The folder is dispatched in its place. The inner consumer receives a DTabItem and
            // passes on its control, so callers get view content. The folder must match one of the
            // branches below, or errorHandler is called.
            if (((StackTab) prototype).getOptions().isStacked()) {
                dispatchPrototype(((StackTab) prototype).getFolder(),
                        (Consumer<DTabItem>) t -> {
                            consumer.accept(t.getTabControl());
                        }, errorHandler);
            } else {
                // A non-stacked StackTab is returned as is, so every file routed through it opens
                // into this same view.
                consumer.accept(prototype);
            }
        } else if (prototype instanceof CollectionTab) {
            CollectionTab prototypeView = (CollectionTab) prototype;
            TabManager tabManager = prototypeView.getFolder()
                    .getOwner();
            // The new tab opens in the prototype's tab manager with its connection, database and
            // default collection.
            consumer.accept(openCollectionTabIn(tabManager,
                    prototypeView.getDatabaseName(),
                    prototypeView.getDefaultCollectionName(),
                    prototypeView.getConnection()));
        } else if (prototype instanceof AggregationComposite) {
            consumer.accept(openAggregationFrom(
                    (AggregationComposite) prototype));
        } else if (prototype instanceof MapReduceComposite) {
            consumer.accept(openMapReduceFrom(
                    (MapReduceComposite) prototype));
        } else if (prototype instanceof SqlTabPanel) {
            consumer.accept(openSqlFrom(
                    (SqlTabPanel) prototype));
        } else {
            // Also reached for null. The consumer is then never called, so openAndWait relies on
            // errorHandler to notify.
            errorHandler.accept(new Exception("Unknown prototype: " + prototype));
        }
    }

    /**
     * Marks the tab item holding the given view as selectable.
     *
     * @param view control of tabitem.
     */
    private static void markActive(RecentAction view) {
        if (view instanceof Control) {
            final TabContent control = (TabContent) view;
            Composite parent = control.getParent();
            if (parent instanceof DockTabFolder) {
                for (DTabItem tabItem : ((DockTabFolder) parent).getTabs()) {
                    // Identity comparison. Only tabs of the direct parent folder are checked.
                    if (tabItem.getTabControl() == control) {
                        tabItem.getTabFolder().setSelection(tabItem);
                    }
                }
            }
        }
    }

    /**
     * Formats the errors present in the given map as error messages sorted
     * by file and separated by newline characters.
     *
     * @param exceptions map of exceptions mapped to the files they are
     *                   related to.
     * @return exceptions formatted, in a string.
     */
    private String formatErrors(final Map<File, Exception> exceptions) {
        return exceptions.entrySet().stream()
                .sorted(Comparator.comparing(Map.Entry::getKey)).map(
                        entry -> entry.getKey().getName() + ": " + entry
                                .getValue().getMessage())
                .collect(Collectors.joining("\n"));
    }

    /**
     * Shows a file selection dialog that lets the user select files to open.
     *
     * @param document document the files are opened for
     * @return the selected files
     */
    private List chooseFiles(RecentAction document) {
        FileType fileType = document.getFileType();
        FileDialogFilters[] filters = fileType.getFilters();
        List<File> result = new FileDialogBuilder(
                getShell(), "Open " + fileType.getName())
                        .withFilters(filters).openMulti();
        // Log all opened files into recent file map
        result.stream().map(File::getPath).forEach(f -> document.logOpenedFile(f));

        return result;
    }

    /**
     * Prompts the user to choose a save location.
     *
     * @return selected save location, or null if the dialog was cancelled.
     */
    private File chooseSaveFile(RecentAction document) {
        FileDialogFilters[] filters = document.getFileType().getFilters();
        Alerts dialog = new Alerts(getShell(), "Save file")
                .fileName("untitled");
        String path = dialog
                .withFilePath(document.getFilePath()).withFilters(filters)
                .open();
        // Null means the dialog was cancelled, and callers treat it as an aborted save.
        if (path == null) {
            return null;
        }
        return new File(path);
    }

    /**
     * Saves the document of the selected tab.
     */
    public void saveCurrent(TabManager tabManager) {
        if (tabManager == null) {
            return;
        }
        DTabItem selectedTab = tabManager.getSelectedTab();
        if (selectedTab == null) {
            return;
        }

        TabContent ctrl = selectedTab.getTabControl();
        if (ctrl instanceof RecentAction) {
            save((RecentAction) ctrl);
        }
    }

    /**
     * Saves the document of the selected tab to a newly chosen location.
     */
    public void saveCurrentAs(
            TabManager tabManager) {
        if (tabManager == null) {
            return;
        }

        DTabItem selectedTab = tabManager.getSelectedTab();
        if (selectedTab == null) {
            return;
        }

        TabContent ctrl = selectedTab.getTabControl();
        if (ctrl instanceof RecentAction) {
            saveAs((RecentAction) ctrl);
        }
    }

    /**
     * Tests whether the given document can be closed, prompting the user to
     * save any unsaved changes.
     *
     * @param document document to be checked.
     * @return true if the document can be closed based on the user's choice.
     */
    public boolean canClose(RecentAction document) {
        boolean result;
        // Stays false unless this is a QueryDocument that does not handle its own close. A
        // SAVE_AS_QUERY choice for any other document keeps it open.
        BooleanSupplier dec = () -> false;
        // Query documents may decide themselves or save as a query
        if (document instanceof QueryDocument) {
            final QueryDocument queryDoc = (QueryDocument) document;
            if (queryDoc.handlesClose()) {
                // Decided by the document itself, before and regardless of its unsaved changes.
                return queryDoc.closeWithoutPrompt();
            } else {
                dec = queryDoc::saveAsQuery;
            }
        }

        if (!document.hasUnsavedChanges()) {
            return true;
        }

        switch (askSaveChoice(document)) {
        case SAVE_AS_FILE:
            // Saved synchronously (asyncMode false), so the result reports whether the write
            // succeeded before the document may close.
            result = saveDocument(document, false, false);
            break;
        case SAVE_AS_QUERY:
            result = dec.getAsBoolean();
            break;
        case DO_NOT_SAVE:
            result = true;
            break;
        default:
            // Any other choice, such as cancel, keeps the document open.
            result = false;
            break;
        }

        return result;
    }

    /**
     * Saves the document in the background, asking for a location only if
     * it is not attached to a file yet.
     *
     * @param document document to be saved.
     */
    public void save(RecentAction document) {
        // Writes in the background. The outcome is visible only through the document's state and
        // log.
        saveDocument(document, false, true);
    }

    /**
     * Saves the given document, presenting the user with a save location
     * selection as needed, or allowing them to skip choice in case the document
     * already has an associated location.
     *
     * @param document       document to be saved.
     * @param forceSaveAs    flag indicating whether the save location dialog
     *                       should be shown regardless of whether the file has
     *                       been previously attached to a file.
     * @param asyncMode      true in case the file should be written in a
     *                       background thread after this method has returned.
     * @return true if the document was saved successfully, or the background
     *         save was started.
     */
    public boolean saveDocument(RecentAction document,
                                boolean forceSaveAs, boolean asyncMode) {

        String filePath = document.getFilePath();
        // Checked before the save dialog, so a document that cannot be saved never prompts.
        if (!document.canSave()) {
            return false;
        }
        final String finalFile;
        // No need for a dialog box if the document is already attached
        // to a known saved location
        if (filePath == null || !document.isFileBacked() || forceSaveAs) {
            // Shown for a document without a path, one not backed by a file, or when forced.
            // Cancelling returns false.
            File file = chooseSaveFile(document);
            if (file == null) {
                return false;
            }
            finalFile = file.getPath();
        } else {
            finalFile = filePath;
        }

        final String finalScript;
        try {
            // The text is read on the calling thread before any background write starts, so the
            // writer thread never reads from the document.
            finalScript = document.getScriptText();
        } catch (Exception err) {
            document.logError("Failed to serialize script", err);
            return false;
        }

        Callable caller = () -> {

            // A null script counts as a failed save and is not logged.
            if (null == finalScript) {
                return false;
            }

            // Path, file-backed and dirty state change only after writeFile reports success. In
            // async mode these setters run on the save thread, not the display thread.
            if (document.writeFile(finalFile, finalScript)) {
                // Mark as file document in case this was previously a new one
                document.setFileBacked(true);
                document.setFilePath(finalFile);
                // Clear modified state based on saved script
                document.setDirty(false);
                return true;
            }
            return false;
        };

        // Document serialization happens here but writing can be async
        if (asyncMode) {
            NamedThread asyncSaveRunner = new NamedThread(() -> {
                try {
                    caller.call();

                } catch (Exception err) {
                    document.logError("Failed to save script", err);
                }
            }, "DataTool::saveScript");
            asyncSaveRunner.start();
            // True only means the write was started. A false result from the write is dropped, and
            // an exception reaches only logError.
            return true;
        }

        try {
            // The callable returns a Boolean on every path, so the cast holds.
            return (Boolean) caller.call();
        } catch (Exception e) {
            document.logError("Failed to save script", e);
        }
        return false;
    }

    /**
     * Saves the document to a user-selected location.
     *
     * @param document document to be saved.
     */
    public void saveAs(RecentAction document) {
        // Always shows the location dialog, then writes in the background.
        saveDocument(document, true, true);
    }

    /**
     * Asks the user whether and how to save the unsaved changes of the document.
     *
     * @return the chosen SaveChoice
     */
    public SaveChoice askSaveChoice(RecentAction document) {
        if (document instanceof org.eclipse.swt.widgets.Control) {
            final Control docInstance = (Control) document;
            if (WidgetUtils.findTabItem(docInstance) == null) {
                // A document outside any tab is closed without asking, and its changes are
                // dropped.
                return SaveChoice.DO_NOT_SAVE;
            }

            // Bring the document forward before the dialog opens
            WidgetUtils.bringToFront(docInstance);
            if (Platform.isMac()) {
                docInstance.setFocus();
            }

            // Unsaved query documents are offered to be saved as a query
            if (Strings.isNullOrEmpty(document.getFilePath())
                    && document instanceof QueryDocument) {
                // Only a query document without a file path is offered a save as query. With a
                // path it gets the normal file prompt.
                return PromptDialogs
                        .askSaveQuery(document.getShell(), "query");
            }
            return PromptDialogs
                    .askSaveFile(document.getShell(), document.getDisplayName());
        } else {
            // Non-control documents never prompt, so canClose then returns true.
            return SaveChoice.DO_NOT_SAVE;
        }
    }

    /**
     * Obtains the handler associated with the live shell.
     *
     * @param parentShell window to return the handler for.
     * @return the handler, or null if the shell is disposed.
     */
    public MainMenuBuilder getHandler(Shell parentShell) {
        if (WidgetUtils.isDisposed(parentShell)) {
            return null;
        }
        // Also null for a shell that was never registered. Stored values are MainMenuBuilder
        // instances.
        return shellHandlers.get(parentShell);
    }

    /**
     * Obtains all handlers of this instance.
     *
     * @return the handlers of all windows.
     */
    public Collection<MainMenuBuilder> getHandlers() {
        // A live view of the map's values, so later changes to shellHandlers show through it.
        return shellHandlers.values();
    }

    /**
     * Shuts down the app controller and refreshes the editors.
     */
    private void closeSession() {
        if (actionHandler != null) {
            actionHandler.shutdown();
            // The closed connections leave the tree.
            actionHandler.reloadModel();
        }
        // Editors are refreshed even when there is no controller to shut down.
        refreshEditors();
    }

    /**
     * Opens an IntelliShell script task in the focused tab folder.
     */
    public void runScriptAction() {
        runScriptAction(tabHost.getFocusedFolder());
    }

    /**
     * Opens an IntelliShell script task for the items selected in the
     * connection tree.
     */
    public void runScriptAction(
            DockTabFolder folder) {
        Object connection = null;
        ConnectionTree connectionTree = navigator.getConnectionTree();
        if (connectionTree.hasSelection()) {
            runScriptWith(connectionTree.collectExportItems(), folder);
        } else {
            // Null sends runScriptWith straight to the new script dialog.
            runScriptWith((List) null, folder);
        }
    }

    /**
     * Opens an IntelliShell script task for the given sources, asking for a
     * new source if none of them fits.
     *
     * @param listObjects selected items to run the script on.
     * @param tabFolder   the target folder.
     */
    public void runScriptWith(List listObjects,
            DockTabFolder tabFolder) {
        // The feature check comes first. Without the feature, no dialog is shown and no tab is
        // opened.
        if (!AppInfo.checkFeature(getShell(),
                Feature.INTELLISHELL_SCRIPT_TASK)) {
            return;
        }
        List listScripts = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(listObjects)) {
            // Every element must be a ScriptSource, or this loop throws ClassCastException. Only
            // database and collection sources are kept.
            for (ScriptSource o : (List<ScriptSource>) listObjects) {
                if (o instanceof DatabaseScriptSource
                        || o instanceof CollectionScriptSource) {
                    listScripts.add(o);
                }
            }
        }
        // Without a usable selection, ask for a new source
        if (CollectionUtils.isEmpty(listObjects)
                || CollectionUtils.isEmpty(listScripts)) {
            // Also reached when items were selected but none is a database or collection source.
            // The dialog adds exactly one source.
            NewScriptDialog dialog = new NewScriptDialog(tabFolder.getShell(),
                    null);
            // Any result other than OK, including closing the dialog, aborts without opening a
            // tab.
            if (!(Window.OK == dialog.open())) {
                return;
            } else {
                listScripts.add(dialog.getScriptSource());
            }
        }
        openIntelliShellScriptTab(listScripts, tabFolder);
    }

    /**
     * Starts an export from the focused tab folder.
     */
    public void runExportAction() {
        resolveServerConnection(tabHost.getFocusedFolder());
    }

    /**
     * Starts an export: of the connection tree selection if there is one,
     * else of the selected tab's results or through the export wizard.
     *
     * @param folder  the target folder.
     */
    public void resolveServerConnection(
            DockTabFolder folder) {
        TabManager tabManager = folder.getOwner();
        TabContent selected = tabManager.getSelectedContent();

        ConnectionTree srctree = navigator.getConnectionTree();
        // A busy state also routes to the tree export, even with nothing selected there.
        if (srctree.hasSelection() || busy) {
            srctree.exportSelectedConnections();
            return;
        }

        // Content that handles duplicate collections exports its own results instead of going
        // through the wizard.
        if (selected instanceof DuplicateCollectionListener) {
            ((DuplicateCollectionListener) selected).exportResults();
        } else {
            final ExportSettings settings = new ExportSettings();
            final ExportTaskWizard wizard = new ExportTaskWizard(folder.getShell(),
                    settings, Set.of(ItemType.EXPORT));

            int rc = wizard.open();
            if (rc == Window.OK) {
                exportRowsTo(settings.getSources(), settings.getTarget(),
                        "T3WizardDialog", folder);
            } else if (rc != Window.CANCEL) {
                // Any return code other than OK or CANCEL means the wizard produced a task loader,
                // which is opened as an export task tab.
                wizard.getTaskLoader().addToQueue(
                        tabManager);
            }
        }
    }

    /**
     * Opens the task type dialog for the main window.
     */
    public void showExportDialog() {
        showExportDialog(getShell());
    }

    /**
     * Lets the user choose a task type and starts the chosen export, script
     * or import task.
     *
     * @param parent - parent shell
     */
    public static void showExportDialog(Shell parent) {
        // The folder comes from the given shell's tab manager, but the actions run on the
        // AppWindow singleton.
        DockTabFolder folder =
                TabManager.getManagerForShell(parent).getFocusedFolder();
        ItemTypeDialog dialog = new ItemTypeDialog(parent);
        if (Window.OK == dialog.open()) {
            ItemType type = dialog.getChosenType();
            if (type.equals(ItemType.EXPORT)) {
                AppWindow.getInstance().resolveServerConnection(folder);
            } else if (type.equals(ItemType.INTELLISHELL_SCRIPT)) {
                AppWindow.getInstance().runScriptAction(folder);
            } else {
                // Every type other than export and script is treated as an import.
                AppWindow.getInstance().runImportAction(type, folder);
            }
        }
    }

    /**
     * Opens the tab for the given import type, using the given target if one
     * is provided.
     *
     * @param importType type of import to use.
     * @param target     target to import into, or null.
     * @param tabFolder   target tab folder to open in.
     * @return false if the shell is disposed or the tab was not opened.
     */
    public boolean runImport(ItemType importType, NodeTarget target,
                             DockTabFolder tabFolder) {
        if (getShell().isDisposed()) {
            return false;
        }

        Connection3 targetConnection;
        String databaseName;
        String collectionName;
        // Types whose open method returns nothing always report true, as does the default branch.
        boolean executed = true;
        ConnectionTree connTree = navigator.getConnectionTree();
        // Computed for every type but used only by migration to SQL, reschema and data masking. It
        // may be null.
        Pair<Connection3, List<Pair<String, String>>> grouping =
                connTree.groupSelectionByConnection();

        // Without a target the connection is null and both names are empty strings, not null.
        targetConnection = target == null ? null
                : target.connection;
        UUID targetUuid = targetConnection == null ? null
                : targetConnection.getId();
        databaseName = target == null ? "" : target.databaseName;
        collectionName = target == null ? "" : target.collectionName;
        switch (importType) {
        case JSON_IMPORT:
            openJsonImportTab(targetConnection, databaseName, collectionName, tabFolder);
            break;
        case CSV_IMPORT:
            openCsvImport(targetConnection, databaseName, collectionName, tabFolder);
            break;
        case COLLECTION_IMPORT:
            openCollectionImportTab(targetConnection, databaseName, collectionName,
                    tabFolder);
            break;
        case SQL_IMPORT:
            executed = openSqlImportTab(targetConnection, databaseName, collectionName,
                    tabFolder);
            break;
        case MIGRATION_FROM_SQL:
            executed = openMigrationFromSqlTab(targetUuid, databaseName,
                    tabFolder);
            break;
        case MIGRATION_TO_SQL:
            // Use the collections selected in the connection tree
            List<Pair<String, String>> collectionsBySource = Collections.emptyList();
            if (grouping != null) {
                collectionsBySource = grouping.getSecond();
            }

            executed = openMigrationToSqlTab(targetConnection, collectionsBySource,
                    tabFolder);
            break;
        case BSON_ARCHIVE_IMPORT:
            openTransferTab(targetConnection, databaseName, collectionName,
                    tabFolder);
            break;
        case BSON_FOLDER_IMPORT:
            // Only the connection is passed. Database and collection names are not used for
            // this type.
            openTransferTab(targetConnection, "", "",
                    tabFolder);
            break;
        case DCS:
            List<DataSourceNode> repoNodes = connTree.getSelectedItems();
            // A node is passed only when exactly one item is selected, otherwise null.
            DataSourceNode selectedNode =
                    repoNodes.size() == 1 ? repoNodes.get(0) : null;
            executed = openCompareAndSync(targetConnection, selectedNode, tabFolder);
            break;
        case RESCHEMA:
            // From selection, just take the first selected collection.
            if (grouping == null
                    || (grouping != null && grouping.getSecond().isEmpty())) {
                executed = openReschemaTab(targetConnection, databaseName,
                        collectionName, tabFolder);
            } else {
                // Pairs hold (database, collection), as built for data masking below. Only the
                // first selected pair is used.
                executed = openReschemaTab(
                        targetConnection, grouping.getSecond().get(0).getFirst(),
                        grouping.getSecond().get(0).getSecond(), tabFolder);
            }
            break;
        case DATA_MASKING:
            // Default to no connection, empty collection list
            Connection3 selectedConnection = null;
            // Mutable because the target branch adds to it.
            List<Pair<String, String>> collections = new ArrayList<>();
            // Use the connection tree selection if any
            if (connTree.hasSelection()) {
                if (grouping != null) {
                    selectedConnection = grouping.getFirst();
                    collections = grouping.getSecond();
                } else {
                    // Without a grouping, only the first selected node's connection is used and
                    // the collection list stays empty.
                    List<DataSourceNode> nodes = connTree
                            .getSelectedItems();
                    if (!nodes.isEmpty()) {
                        selectedConnection = nodes.get(0).getConnection();
                    }
                }
            } else if (target != null) {
                // Reached only when the tree has no selection.
                selectedConnection = target.connection;
                collections.add(Pair.create(target.databaseName,
                        target.collectionName));
            }

            executed = openDataMasking(selectedConnection, collections, tabFolder);
            break;
        // Types not listed, for example EXPORT, open nothing but still return true.
        default:
            break;
        }

        return executed;
    }

    /**
     * Runs the specified import action in the focused tab folder.
     *
     * @param importType the type of import to run.
     * @return true if import was executed.
     */
    public boolean runImportAction(ItemType importType) {
        return runImportAction(importType, tabHost.getFocusedFolder());
    }

    /**
     * Runs the specified import action, importing into the connection tree
     * selection or, without one, into the collection of the current collection tab.
     *
     * @param importType the type of import to run.
     * @param tabFolder   the folder to open tab in.
     * @return true if import was executed.
     */
    public boolean runImportAction(ItemType importType,
            DockTabFolder tabFolder) {
        if (getShell().isDisposed()) {
            return false;
        }
        final CollectionTab prototype = tabFolder.getOwner().getContentOfType(CollectionTab.class);

        ConnectionTree connTree = navigator.getConnectionTree();
        NodeTarget importTarget;
        // The current tab is consulted only when the tree has no selection and busy is false.
        if (!connTree.hasSelection() && !busy) {
            // Exact class match, so subclasses of CollectionTab do not supply a target and fall
            // back to the tree.
            if (prototype != null && ((Object) prototype).getClass().equals(CollectionTab.class)) {
                if (prototype.isOptionBlocked(importType.getDescription())) {
                    // A blocked option stops the import before any tab opens.
                    return false;
                }
                importTarget = new NodeTarget(prototype.getConnection(),
                        prototype.getDatabaseName(),
                        prototype.getDefaultCollectionName());
            } else {
                importTarget = connTree.getSelectionTarget();
            }
        } else {
            importTarget = connTree.getSelectionTarget();
        }

        return runImport(importType, importTarget, tabFolder);
    }

    /**
     * Shows the import wizard for the focused tab folder.
     */
    void showImportActive() {
        showImportWizard(tabHost.getFocusedFolder());
    }

    /**
     * Shows the import wizard and runs the chosen import.
     *
     * @param tabFolder  target folder.
     */
    void showImportWizard(
            DockTabFolder tabFolder) {
        final ImportOptions options = new ImportOptions();
        final ExportTaskWizard wizard = new ExportTaskWizard(tabFolder.getShell(), options,
                Set.of(ItemType.JSON_IMPORT, ItemType.CSV_IMPORT, ItemType.SQL_IMPORT,
                        ItemType.BSON_ARCHIVE_IMPORT,
                        ItemType.BSON_FOLDER_IMPORT,
                        ItemType.COLLECTION_IMPORT));

        ConnectionTree tree = navigator.getConnectionTree();
        // Read before the wizard opens, because the selection may change while it is shown.
        boolean hasSelection = tree.hasSelection();
        int rc = wizard.open();
        if (rc == Window.OK) {
            ImportChoice choice = options.getResult();
            // Keep the selection the tree had before the wizard was opened
            if (!tree.hasSelection() && hasSelection) {
                NodeTarget target = tree.getSelectionTarget();
                // Calls runImport directly, which skips the collection-tab fallback and its
                // blocked-option check in runImportAction.
                runImport(choice.getTaskType(), target, tabFolder);
            } else {
                runImportAction(choice.getTaskType(), tabFolder);
            }
        } else if (rc != Window.CANCEL) {
            // Any return code other than OK or CANCEL applies the wizard's task loader to the
            // folder's tab manager.
            wizard.getTaskLoader().addToQueue(tabFolder.getOwner());
        }
    }

    /**
     * Updates the cascade menus of the given window.
     *
     * @param window window to display items for.
     * @param enabled item enablement flag.
     */
    private void updateToolbarState(Shell window, boolean enabled) {
        MainMenuBuilder bar = getHandler(window);
        if (bar == null) {
            return;
        }

        // The second flag needs both enabled and more than one tab in the focused folder.
        bar.setTabItemsState(enabled, enabled && hasMultipleItems());
    }

    /**
     * Checks whether the focused tab folder of the main window holds more than one tab.
     *
     * @return true if the tab folder is not disposed and contains more than one tab.
     */
    private boolean hasMultipleItems() {
        // Always reads the main shell's tab manager, whichever window updateToolbarState was
        // called for.
        TabManager tabManager =
                TabManager.getManagerForShell(parentShell);
        if (tabManager == null) {
            return false;
        }

        DockTabFolder lastFolder = tabManager.getFocusedFolder();
        if (WidgetUtils.isDisposed(lastFolder)) {
            return false;
        }

        // A single tab gives false.
        return lastFolder.getItemCount() > 1;
    }

    /**
     * Enables the toolbar items on the main toolbar.
     */
    public void enableToolbarItems() {
        // This method only turns items on.
        getToolbar().setSaveFileEnabled(true);
        getToolbar().setOpenSqlEnabled(true);
        getToolbar().setOpenTasksEnabled(true);
        getToolbar().setSaveQueryState(true, false);
        getToolbar().setLoadQueryEnabled(true);
        getToolbar().setMapReduceEnabled(true);
    }

    /**
     * @return the main window toolbar.
     */
    MainMenuBuilder getToolbar() {
        return mainMenu;
    }

    /**
     * Opens the about dialog.
     *
     * @param parent the parent shell
     */
    void showInfoDialog(Shell parent) {
        new AboutDialog(parent, AppInfo.getInstance().getEdition()).open();
    }

    public boolean isMainShell(Shell shell) {
        // Identity comparison against the main shell.
        return shell == parentShell;
    }

    /*
     * The apply*State methods set the menu options of the given window,
     * enable the main toolbar for the main window and refresh the cascade menus.
     */

    public void applyEditingState(Shell window) {
        // This needs a live, registered window, because the handler from getHandler is used
        // without a null check. The same holds for the other apply*State methods except applyState
        // and applyStateWithExtras.
        getHandler(window).applyPermissions(new ComponentOptions()
                .enableOption01().enableOption02().enableOption03()
                .enableOption05().enableOption06().enableOption07()
                .enableOption08().enableOption10());
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }

    public void applyReadOnlyState(Shell window) {
        getHandler(window).applyPermissions(new ComponentOptions()
                .enableOption01().enableOption02().enableOption03()
                .enableOption06().enableOption07().enableOption08());
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }

    public void applyLimitedState(Shell window) {
        getHandler(window).applyPermissions(
                new ComponentOptions()
                        .enableOption03().enableOption12());
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }

    /**
     * Grants the same options as applyLimitedState and applyExecState.
     */
    public void applyViewState(Shell window) {
        getHandler(window).applyPermissions(
                new ComponentOptions()
                        .enableOption03().enableOption12());
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }

    public void applyState(Shell window, boolean filtered,
            boolean restricted) {

        MainMenuBuilder handler = getHandler(window);
        if (handler == null) {
            return;
        }
        ComponentOptions options = new ComponentOptions()
                .enableOption03().enableOption10()
                .enableOption09();
        if (filtered) {
            options = options
                    .enableOption08();
        }
        if (restricted) {
            options = options.enableOption14();
        }
        handler.applyPermissions(options);
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }

    private void applyEmptyState(Shell window) {
        MainMenuBuilder handler = getHandler(window);
        // Grants no options, yet the main toolbar and cascade menus are still enabled below.
        handler.applyPermissions(new ComponentOptions());
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }

    /**
     * Applies the menu options of the given window, with extra options when
     * the flag is set.
     *
     * @param window window that is focused next.
     * @param connected true to enable the extra options.
     */
    public void applyStateWithExtras(Shell window,
            boolean connected) {
        MainMenuBuilder handler = getHandler(window);
        ComponentOptions options = new ComponentOptions()
                .enableOption03().enableOption09()
                .enableOption06().enableOption11();
        if (connected) {
            options.enableOption14();
            options.enableOption08();
        }
        if (null != handler) {
            handler.applyPermissions(options);
        }
        // The toolbar and cascade menus are updated even when no handler is registered, since
        // updateToolbarState checks for itself.
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }

    public void applyAdvancedState(Shell window) {
        getHandler(window).applyPermissions(new ComponentOptions().enableOption04()
                .enableOption09()
                .enableOption08().enableOption14().enableOption10());
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }

    public void applyNoEditState(Shell window) {
        getHandler(window).applyPermissions(new ComponentOptions()
                .enableOption03().enableOption08());
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }

    public void applyExecState(Shell window) {
        getHandler(window).applyPermissions(new ComponentOptions()
                .enableOption03().enableOption12());
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }

    public void applyOnlyShowState(Shell window) {
        getHandler(window).applyPermissions(
                new ComponentOptions().enableOption03());
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }

    /**
     * Grants the same single option as applyOnlyShowState.
     */
    public void applyHideState(Shell window) {
        getHandler(window).applyPermissions(
                new ComponentOptions().enableOption03());
        if (isMainShell(window)) {
            enableToolbarItems();
        }
        updateToolbarState(window, true);
    }



   /**
    * Each apply method keeps the same order: set the menu permissions, update the main-window
    * actions when the shell is the main one, then refresh the window state.
    */
   public
   void applyDefault(Shell shell) {
      getHandler(shell).applyPermissions(new ComponentOptions().enableOption15());
      if (isMainShell(shell)) {
         enableToolbarItems();
      }
      updateToolbarState(shell, true);
   }

   public
   void applyEmpty(Shell shell) {
      getHandler(shell).applyPermissions(new ComponentOptions());
      if (isMainShell(shell)) {
         enableToolbarItems();
      }
      updateToolbarState(shell, true);
   }

   public
   void applyWithFlags(Shell shell, boolean flag) {
      MainMenuBuilder menu = getHandler(shell);
      ComponentOptions options = new ComponentOptions()
	      .enableOption08()
	      .enableOption09();
      // Option 14 is added only when flag is true. Options 08 and 09 are always set.
      if (flag)
	 options.enableOption14();
      
      menu.applyPermissions(options);
      if (isMainShell(shell)) {
         enableToolbarItems();
      }
      updateToolbarState(shell, true);
   }

   public
   void applyBasic(Shell shell) {
      getHandler(shell).applyPermissions(new ComponentOptions().enableOption03());
      if (isMainShell(shell)) {
         enableToolbarItems();
      }
      updateToolbarState(shell, true);
   }

   public void applyExpandAll(Shell shell) {
      getHandler(shell).applyPermissions(new ComponentOptions().enableOption01().enableOption03());
      if (isMainShell(shell)) {
         enableToolbarItems();
      }
      updateToolbarState(shell, true);
   }

   public void applyExpandAllAlt(Shell shell) {
      getHandler(shell).applyPermissions(new ComponentOptions().enableOption01().enableOption03());
      if (isMainShell(shell)) {
         enableToolbarItems();
      }
      updateToolbarState(shell, true);
   }

   private void applyFilterAndSort(Shell shell) {
      getHandler(shell).applyPermissions(new ComponentOptions().enableOption01().enableOption12());
      if (isMainShell(shell)) {
         enableToolbarItems();
      }
      updateToolbarState(shell, true);
   }

   public void applyNoDataOnly(Shell shell) {
      getHandler(shell).applyPermissions(new ComponentOptions().enableOption01());
      if (isMainShell(shell)) {
         enableToolbarItems();
      }
      updateToolbarState(shell, true);
   }

   private void applyNoDataFilter(Shell shell) {
      getHandler(shell).applyPermissions(new ComponentOptions().enableOption01().enableOption12());
      if (isMainShell(shell)) {
         enableToolbarItems();
      }
      updateToolbarState(shell, true);
   }

   private void applyWithHint(Shell shell) {
         getHandler(shell).applyPermissions(new ComponentOptions().enableOption03().enableOption12());
         if (isMainShell(shell)) {
            enableToolbarItems();
         }
         updateToolbarState(shell, true);
   }

   public void applyWithHintAlt(Shell shell) {
      getHandler(shell).applyPermissions(new ComponentOptions().enableOption03());
      if (isMainShell(shell)) {
         enableToolbarItems();
      }
      updateToolbarState(shell, true);
   }

   private void applyToItem(Shell shell, final IntelliShellScriptTab item) {
      // The work runs through WidgetUtils.invokeSafely on item. Option 13 is added on top of 01
      // and 12 when item has a selected panel.
      WidgetUtils.runIfAlive(item, new Runnable() {
         @Override
         public void run() {
            MainMenuBuilder menu = getHandler(shell);
            ComponentOptions options = new ComponentOptions().enableOption01().enableOption12();
            menu.applyPermissions(null != item.getSelectedPanel() ? options.enableOption13() :
               options);
            if (isMainShell(shell)) {
               enableToolbarItems();
            }
            updateToolbarState(shell, true);
         }
      });
   }

   public void applyExpandFlag(Shell shell) {
      getHandler(shell).applyPermissions(new ComponentOptions().enableOption01().enableOption03());
      if (isMainShell(shell)) {
         enableToolbarItems();
      }
      updateToolbarState(shell, true);
   }

   private void applyAndSelectStyle(Shell shell) {
      MainMenuBuilder menu = getHandler(shell);
      menu.applyPermissions(new ComponentOptions());
      if (isMainShell(shell)) {
         enableToolbarItems();
      }
      if (menu == null) {
         return;
      }
      menu.disableTabItems(hasMultipleItems());
   }

   private void refreshAfterApply(Shell shell) {
      // These refresh the window state first and then apply an empty permission set, the reverse
      // of the order in the apply methods.
      updateToolbarState(shell, true);
      MainMenuBuilder menu = getHandler(shell);
      if (menu == null) {
         return;
      }
      menu.applyPermissions(new ComponentOptions());
   }
   private void refreshAfterApplyAlt(Shell shell) {
      updateToolbarState(shell, true);
      MainMenuBuilder menu = getHandler(shell);
      if (menu == null) {
         return;
      }
      menu.applyPermissions(new ComponentOptions());
   }

   private void refreshShell(Shell shell) {
      updateToolbarState(shell, true);
   }

   /**
    * Returns the editor of the given tab manager, unless the connection tree is hidden.
    */
   private ConnectionBoundEditor findAggregatePane(final TabManager tf) {

      return navigator.isCollapsed() ?
      	 null :
      	 tf.getContentOfType(ConnectionBoundEditor.class); 
   }

   public void openSelectedAggregation() {
      openAggregationInFolder(tabHost.getFocusedFolder());
   }

   void openAggregationInFolder(final DockTabFolder folder) {
      TabManager owner = folder.getOwner();
      if (null == owner  ||  owner.isDisposed()) {
         return;
      }
      final ConnectionBoundEditor ccc = findAggregatePane(owner);
      Connection3 conn = null;
      String dbName = null;
      String collName = null;
      // The active editor supplies connection, database and collection only while the tree is
      // visible and busy is false. Otherwise, or when either name is invalid, the
      // connection tree opens the editor from its own selection.
      if (null != ccc  &&  !busy) {
         conn = ccc.getConnection();
         dbName = ccc.getDatabaseName();
         collName = ccc.getDefaultCollectionName();
      }
      if (null != conn  &&  !isInvalidName(dbName)  &&  !isInvalidName(collName)) {
         openAggregationEditorEx(folder, conn, dbName, collName, true);
      } else {
         navigator.getConnectionTree().openAggregationEditor();
      }
   }

   public AggregationComposite openAggregationEditor(DockTabFolder propf,
         Connection3 conn, 
         final String dbName, final String collName) {
      return openAggregationEditorEx(propf, conn, dbName, collName, false);
   }

   public AggregationComposite openAggregationEditorEx(DockTabFolder propf, Connection3 conn,
         final String dbName, final String collName, final boolean selectedView) {

      if (!AppInfo.checkFeature(getShell(), Feature.AGGREGATION_EDITOR)) {
         return null;
      }
	 TabManager target = propf.getOwner();
      if (null == target  ||  target.isDisposed()) {
         return null;
      }
      // conn must be non-null because it is dereferenced here. The version check runs before
      // logging, so a cancelled picker leaves no activity record.
      if (!conn.hasServerVersion()  &&  !confirmServerVersion(propf.getOwner().getShell(), conn, "Aggregation Editor")) {
         return null;
      }
      ActivityLogger.INSTANCE.logOpenedAggregationScreen();
      return openAggregationEditorEx(propf, dbName, collName, conn, selectedView);
   }

   /**
    * Opens an aggregation editor for creating a view on the given database/collection
    */
   void openCreateView(final Connection3 c, final String dbName, final String collName) {
      // Returns silently when tabHost is missing or disposed.
      if (null == tabHost  ||  tabHost.isDisposed()) {
         return;
      }

      if (!AppInfo.checkFeature(tabHost.getShell(), Feature.AGGREGATION_EDITOR)) {
         return;
      }

      if (!c.hasServerVersion()  &&  !confirmServerVersion(tabHost.getShell(), c, "Create View")) {
         return;
      }

      ActivityLogger.INSTANCE.logOpenedCreateView();
      
      final DockTabFolder attf = tabHost.getFocusedFolder();
      final DTabItem composite = tabHost.addTabAtEnd(attf);
      AggregationComposite.create(attf, 0,
            true, c, dbName, collName, true, this, composite, true);
      tabHost.selectTab(composite);
   }
   void openCreateViewFor(final ViewSource viewSource) {
      final Connection3 conn = viewSource.getConnection();
      final String dbName = viewSource.getDatabaseName();
      // The view info string is passed on as the collection name.
      final String viewName = viewSource.getName();
      openCreateView(conn, dbName, viewName);
   }

   void openEditView(final Connection3 connection, final String dbName,
         final ViewDefinition view) {
      if (null == tabHost  ||  tabHost.isDisposed()) {
         return;
      }
      if (!connection.hasServerVersion()  &&  !confirmServerVersion(tabHost.getShell(),
            connection, "Create View")) {
         return;
      }
      ActivityLogger.INSTANCE.logOpenedEditView();
      final DockTabFolder attf = tabHost.getFocusedFolder();
      final DTabItem composite = tabHost.addTabAtEnd(attf);
      AggregationComposite.createFromConnection(attf, 0, connection, dbName, view, this, composite);
      tabHost.selectTab(composite);
   }

   public Pair findFirstOfType(final Class clazz) { 
      DTabItem ftab = findFirstTab(new Function<DTabItem, Boolean>() {
         @Override
         public Boolean apply(final DTabItem tab) {
            return clazz.isInstance(tab.getTabControl());
         }
      });
      return null == ftab ? null : new Pair(ftab, clazz.cast(ftab.getTabControl()));
   }

   public DTabItem findFirstTab(final Function<DTabItem, Boolean> fun) {
      
      if (parentShell.isDisposed()) {
         return null;
      }
      // Managers and their tabs are searched in iteration order, and the first match wins.
      for (final TabManager tf : TabManager.getAllManagers()) {
         if (null == tf  ||  tf.isDisposed()) {
            continue;
         }
         for (final DTabItem tab : tf.getAllTabs()) {
            // fun must return a non-null Boolean, because a null result fails on unboxing.
            if(fun.apply(tab))
               return tab;
         }
      }
      return null;
   }

   /**
    * Checks if the Index Manager for the given collection is opened
    *
    * @return the tab and its Index Manager View, or null
    */
   private Pair findIndexTab(final Connection3 c, final String db, final String coll) {

      if (parentShell.isDisposed()) {
         return null;
      }
      // Tabs are matched by the connection settings id, not by object identity. Two connection
      // objects with the same settings id therefore count as the same. A connection with no id
      // never matches an open tab.
      UUID cid = c.getConfig().getId();
      if (cid == null) {
         return null;
      }
      for (final TabManager tf : TabManager.getAllManagers()) {
         if (null == tf  ||  tf.isDisposed()) {
            continue;
         }
         for (final DTabItem tab : tf.getAllTabs()) {
            final TabContent anCompos = tab.getTabControl();
            if (anCompos instanceof IndexManagerView) {
               IndexManagerView im = (IndexManagerView)anCompos;
               // is this tab for the same connection, database, and collection?
               UUID tabConnectionId = null;
               if (im.getConnection() != null) {
                  tabConnectionId = im.getConnection().getConfig().getId();
               }
               // Objects.equals lets a null database or collection name match a tab whose name is
               // also null.
               if (Objects.equals(tabConnectionId, cid) && Objects.equals(db, im.getDatabaseName()) && Objects.equals(coll, im.getDefaultCollectionName())) {
                  return new Pair(tab, im);
               }
            }
         }
      }
      return null;
   }

   /**
    * Lists all open tabs whose content is of the given type
    */
   private List findAllOfType(final Class clazz) {

      // Returns null, not an empty list, when the main shell is disposed, so callers must handle
      // both.
      if (parentShell.isDisposed()) {
         return null;
      }
      List ret = new ArrayList();
      for (final TabManager tf : TabManager.getAllManagers()) {
         if (null == tf  ||  tf.isDisposed()) {
            continue;
         }
         for (final DTabItem tab : tf.getAllTabs()) {
            final TabContent tc = tab.getTabControl();
            if (clazz.isInstance(tc)) {
               ret.add(new Pair(tab, clazz.cast(tc)));
            }
         }
      }
	   return ret;
   }

   /**
    * Checks if the given Collection Tab is opened
    *
    */
   private Pair findOpenTabOfType(final Class clazz,
         final Connection3 c, final String db, final String coll) {

      if (parentShell.isDisposed()) {
         return null;
      }
      UUID cid = c.getConfig().getId();
      if (cid == null) {
         return null;
      }
      for (final TabManager tf : TabManager.getAllManagers()) {
         if (null == tf  ||  tf.isDisposed()) {
            continue;
        }
         for (final DTabItem tab : tf.getAllTabs()) {
            final TabContent tc = tab.getTabControl();
            if (clazz.isInstance(tc)) {
               // clazz must be CollectionTab2 or a subtype. Any other class that passes isInstance
               // fails this cast.
               CollectionTab2 ct = (CollectionTab2)tc;
               // is this tab for the same connection, database, and collection?
               UUID tabConnectionId = null;
               if (ct.getConnection() != null) {
                  tabConnectionId = ct.getConnection().getConfig().getId();
               }
               if (Objects.equals(tabConnectionId, cid) && Objects.equals(db, ct.getDatabaseName()) && Objects.equals(coll, ct.getDefaultCollectionName())) {
                  return new Pair(tab, ct);
               }
            }
         }
      }
      return null;
   }

   void openSelectedView() {
      
      final ConnectionBoundEditor ccc = findAggregatePane(tabHost);
      Connection3 conn = null;
      String dbName = null;
      String collName = null;
      if (null != ccc  &&  !busy) {
         conn = ccc.getConnection();
         dbName = ccc.getDatabaseName();
         collName = ccc.getDefaultCollectionName();
      }
      if (null != conn  &&  !isInvalidName(dbName)  &&  !isInvalidName(collName)) {
         final ViewDefinition view = conn.findView(dbName, collName);
         if (null != view) {
            openViewTab(conn, dbName, view);
         } else {
            openCollectionTab(conn, dbName, collName);
         }
      } else {
         navigator.getConnectionTree().openCollectionView();
      }
   }

   public CollectionTab openCollectionTab(final Connection3 c,
         final String dbName, final String collName) {

      if (!AppInfo.checkFeature(getShell(), Feature.COLLECTION_TAB)) {
         return null;
      }

      ActivityLogger.INSTANCE.logOpenedCollectionView();
      if (!AppSettings.getInstance().isMultipleTabs()) {
         // When AppSettings.getInstance().isMultipleTabs() is true, no search is made and another tab for
         // the same collection is created.
         Pair pair = findOpenTabOfType(CollectionTab.class, c, dbName, collName);
         if (pair != null) {
            // if the Collection Tab is already opened
            ((DTabItem)pair.getFirst()).getTabFolder().setSelection((CTabItem)pair.getFirst());
            WidgetUtils.bringToFront(((CollectionTab)pair.getSecond()).getShell());
            return (CollectionTab)pair.getSecond();
         }
      }
      CollectionTab tab = openCollectionTab(dbName, collName, c);
      // The page size comes from the connection's settings, or from the global settings when there
      // is no connection. The query starts at offset 0.
      int pageSize;
      if (c != null) {
         pageSize = c.getConfig().getPageSize();
      } else {
         pageSize = AppSettings.getInstance().getPageSize();
      }
      tab.runQuery(pageSize, 0, false);
      return tab;
   }

   public 
   ViewTab openViewTab(Connection3 c, String dbName, 
         ViewDefinition view) {

         return openViewTabIn(tabHost, c, dbName, view);

   }
   ViewTab openViewTabIn(TabManager tm,
         Connection3 c, String dbName, 
         ViewDefinition view) {

      if (!AppInfo.checkFeature(getShell(), Feature.COLLECTION_TAB)) {
         return null;
      }

      ActivityLogger.INSTANCE.logOpenedViewView();
      if (!AppSettings.getInstance().isMultipleTabs()) {
         // Matching is by view name. A reused view tab is refreshed, which a reused collection tab
         // is not.
         Pair pair = findOpenTabOfType(ViewTab.class, c, dbName, view.name);
         if (pair != null) {
            // if the View Tab is already opened
            ((DTabItem)pair.getFirst()).getTabFolder().setSelection((CTabItem)pair.getFirst());
            WidgetUtils.bringToFront(((ViewTab)pair.getSecond()).getShell());
            ((ViewTab)pair.getSecond()).refresh();
            return (ViewTab)pair.getSecond();
         }
      }
        // The new tab goes into tm, while the search above covers every tab manager.
        ViewTab viewTab = openViewTab(tm, dbName, ViewInfo.fromDefinition(view), c);
        int pageSize;
        if (c != null) {
           pageSize = c.getConfig().getPageSize();
        } else {
           pageSize = AppSettings.getInstance().getPageSize();
        }
        viewTab.runQuery(pageSize, 0, false);
        return viewTab;
   }

   /**
    * Opens a collection tab showing the document with the given _id
    *
    */
   public CollectionTab openReferenceTab(final Connection3 c,
         final Object id, final String dbName, String collName) {

      if (!AppInfo.checkFeature(getShell(), Feature.COLLECTION_TAB)) {
         return null;
      }

      ActivityLogger.INSTANCE.logOpenedReferenceView();
      CollectionTab tab = openCollectionTab(dbName, collName, c);
      // The _id is rendered into the query text. For example, if the renderer yields 42, the query
      // is "{ _id: 42 }". No existing tab is looked up, so each call opens a new one.
      tab.setQueryText("{ _id: " + 
            actionHandler.getServices().getRenderers().renderFor(id).text + " }");
      tab.runPage(1, 0);
      return tab;
   }

   public void openIndexFor(final Object element) {
      
      // Going through openIndexManager applies the placeholder and server-version checks and
      // brings up or reuses the tab. The result is then closed.
      final IndexManagerView imv = openIndexManager(element);
      if (null != imv) {
         imv.close();
      }
   }

   /**
    * Opens Index Manager for the given collection or index tree item
    *
    */
   IndexManagerView openIndexManager(final Object element) {
      
      CollectionNode mcn;
      String iname;
      boolean maybeSame;

      // A collection node or leaf opens a new tab with a null filter, and an index node filters to
      // its index name. Any other element, or a placeholder collection, returns null.
      if (element instanceof CollectionNode) {
         mcn = (CollectionNode)element;
         iname = "";
         maybeSame = true;
      } else if (element instanceof IndexNode) {
         IndexNode icn = (IndexNode)element;
         mcn = icn.getParentFolder().getCollection();
         iname = icn.getIndexName();
         maybeSame = false;
      } else if (element instanceof IndexGroupNode) {
         mcn = ((IndexGroupNode)element).getCollection();
         iname = "";
         maybeSame = true;
      } else {
         return null;
      }
      if (mcn.isPlaceholder()) {
         return null;
      }
      final String dbName = mcn.getDatabaseName();
      final String collName = mcn.getName();
      Connection3 conn = mcn.getConnection();
      if ( !conn.hasServerVersion() && !confirmServerVersion(getShell(), conn, "Index Management")) {
          return null;
      }
      Pair pair = findIndexTab(conn, dbName, collName);
      if (pair != null) {
         // if the Index Manager View is already opened
         ((DTabItem)pair.getFirst()).getTabFolder().setSelection((CTabItem)pair.getFirst());
         WidgetUtils.bringToFront(((IndexManagerView)pair.getSecond()).getShell());
         ((IndexManagerView)pair.getSecond()).refresh();
         ((IndexManagerView)pair.getSecond()).setFilter(iname);
         return (IndexManagerView)pair.getSecond();
      }
      final DockTabFolder attf = tabHost.getFocusedFolder();
      final DTabItem tabIm = tabHost.addTabAtEnd(attf);
      tabIm.setShowClose(true);

      IndexManagerView imv = IndexManagerView.create(attf, conn, dbName, collName, maybeSame ? null : iname);
      imv.setFilter(maybeSame ? null : iname);
      tabIm.setText("Index Manager - " + collName);
      tabIm.setControl(imv);
      tabHost.selectTab(tabIm);
      ActivityLogger.INSTANCE.logOpenedIndexTab();
      return imv;
   }
   /**
    * Opens Data Masking Tab
    *
    */
   public boolean openDataMasking(Connection3 activeConnection, List selections,
         DockTabFolder folder) {

      if (!AppInfo.checkFeature(parentShell, Feature.DATA_MASKING)) {
         return false;
      }
      ActivityLogger.INSTANCE.logDataMaskingOpened();
      // The tab is added to the folder's own manager, not to tabHost. The filter-and-sort
      // permissions are applied after the tab is selected. Returns false only when the feature is
      // disabled.
      TabManager tabs = folder.getOwner();
      final DTabItem tabDataMasking = tabs.addTabAtEnd(folder);
      tabDataMasking.setShowClose(true);
      tabDataMasking.setText("Data Masking");
      
      final DataMaskingTab dmt = DataMaskingTab.create(folder, tabDataMasking,
            activeConnection, selections);
      tabDataMasking.setControl(dmt);
      tabs.selectTab(tabDataMasking);
      applyFilterAndSort(getShell());

      return true;
   }

   void closeSelectedIndex() {

      // Only the first selected item is used.
      final TreeItem[] items = navigator.getConnectionTree().getSelection();
      if (items == null || items.length == 0) {
         return;
      }

      final IndexManagerView imv = openIndexManager(items[0].getData());
      if (null != imv) {
         imv.close();
      }
   }

   void rebuildSelectedIndex() {
      final TreeItem[] items = navigator.getConnectionTree().getSelection();
      if (items == null || items.length == 0) {
         return;
      }
      final IndexManagerView mv = openIndexManager(items[0].getData());
      if (null != mv) {
         mv.rebuild();
      }
   }
   
   void openValidatorForSelection() {
      
      final TreeItem[] selected = navigator.getConnectionTree().getSelection();
      if ( (selected == null) || (selected.length == 0)) {
         return;
      }
      // Only a CollectionNode is accepted here, unlike openIndexManager, which also takes
      // IndexGroupNode and IndexNode.
      final Object data = selected[0].getData();
      if (!(data instanceof CollectionNode)) {
         return;
      }
      
      final CollectionNode node = (CollectionNode)data;
      if (node.isPlaceholder()) {
         return;
      }
      
      final String dbName = node.getDatabaseName();
      final String collName = node.getName();
      final Connection3 conn = node.getConnection();
      
      if ( !conn.hasServerVersion() && !confirmServerVersion(getShell(), conn, "Validator")) {
         return;
      }

      final Shell sh = getShell();
      actionHandler.loadValidation(conn, dbName, collName, new Function<ValidatorInfo, Object>() {
         @Override
         public Object apply(final ValidatorInfo vi) {
            // if the window was already closed
            if (sh.isDisposed()) {
               return null;
            }
            // if there was an error getting the information from the server...
            if (vi.error != null) {
               MessageDialogs.showError(sh, "Validator", "Could not read validation information", vi.error);
               return null;
            }
            ValidatorEditor ve = new ValidatorEditor(sh, conn, dbName);
            ve.setCollectionName(collName);
            ve.setValidator(vi);
            // A non-zero result means the dialog was not confirmed. That case is logged as saved
            // with no changes, and nothing is saved.
            if (ve.open() != 0) {
               ActivityLogger.INSTANCE.logValidatorSavedNoChanges();
               return null;
            }
            // The save below runs even when the edited validator equals the loaded one. isDefault
            // on the loaded info decides whether the change is logged as an added or a modified
            // validator.
            if (ve.getEdited().isSameAs(vi)) {
               ActivityLogger.INSTANCE.logValidatorSavedNoChanges();
            } else {
               if (vi.isDefault()) {
                  ActivityLogger.INSTANCE.logValidatorAdded();
               } else {
                  ActivityLogger.INSTANCE.logValidatorModified();
               }
            }
            // user has decided to save; go ahead and save it
            actionHandler.saveValidation(conn, dbName, collName, ve.getEdited(), new Consumer<Throwable>() {
               @Override
               public void accept(Throwable tr) {
                  if (tr != null) {
                     MessageDialogs.showError(sh, "Validator", "Could not add validator", tr);
                  } 
               }});
            return null;
         }});
   }
   
   /**
    * Returns false without asking when the shell is busy. A non-zero result from open() (JFace OK
    * is 0) counts as cancel. A confirmed version is stored on the connection, so later
    * hasServerVersion checks pass and the picker is not shown again for it.
    */
   private boolean confirmServerVersion(final Shell sh, final Connection3 conn, final String featureName) {
      if (WidgetUtils.isBusy(sh)) {
         return(false);
      }
      VersionPickerDialog vp = new VersionPickerDialog(sh, featureName);
      if (vp.open() != 0) {
         return(false);
      }
      conn.setServerVersion(vp.getSelectedVersion());
      Logger.debug("Server version set to: " + conn.getServerVersionString());
      return(true);
   }

   /**
    * Opens the "Users" tab for a selected user or database.
    * @param conn 
    * @param dbName 
    * @param userName 
    */
   UsersView openUsersTab(final Connection3 conn, final String dbName, final String userName) {
      if (!AppInfo.checkFeature(getShell(), Feature.USERS_TAB)) {
         return(null);
      }
      ActivityLogger.INSTANCE.logOpenedUsersTab();
      // Logging happens before the null check, so a call with a null connection is still counted
      // as opened.
      if (conn == null) {
         return(null);
      }
      if ( !conn.hasServerVersion() && !confirmServerVersion(getShell(), conn, "User Management")) {
          return null;
      }
      // User management requires server 3.0.0 or later, including a version just chosen in the
      // picker. Older versions get an information dialog and no tab.
      if (!conn.supports(ServerVersion.of(3,0,0))) {
        MessageDialog.openInformation(getShell(), "User Management", 
              "We are very sorry!\n\n" + AppInfo.getName() + " currently supports user management for MongoDB 3.0 and later.");
        return(null);
     }
      final DockTabFolder folder = tabHost.getFocusedFolder();
      final DTabItem ut = tabHost.addTabAtEnd(folder);
      ut.setShowClose(true);
      ut.setText("Users: " + dbName);

      // Users are loaded before the view is created. The view is refreshed only after its tab is
      // selected.
      actionHandler.ensureUsersLoaded();
      
      UsersView uv = UsersView.createFor(folder, this, conn, dbName, userName);
      ut.setControl(uv);
      tabHost.selectTab(ut);
      uv.refresh();
      return(uv);
   }
   
   /**
    * Opens Users related panel
    *
    * @return {@link UsersView} UserView
    */
   UsersView openUsersForSelection() {
	  Connection3 conn = null;
	  String dbName = null;
	  String name = null;
      final ConnectionBoundEditor ccc = findAggregatePane(tabHost);
      
      // Only the connection and database are taken from the active editor. name stays null, so no
      // user is preselected.
      if (null != ccc  &&  !busy) {
         conn = ccc.getConnection();
         dbName = ccc.getDatabaseName();
      }
      if (null == conn  ||  isInvalidName(dbName)) {
         final ConnectionTree dtviewer = navigator.getConnectionTree();
         final TreeItem items[] = dtviewer.getSelection();
         if (null == items  ||  0 == items.length) {
            MessageDialogs.showWarning(dtviewer.getTree().getShell(), "Users Tab", "Please select a database in the connection tree in the left-hand pane.");
            dtviewer.getTree().setFocus();
            return null;
         }
         Object data = items[0].getData();
         if (data instanceof DatabaseNode) {
            conn = ((DatabaseNode)data).getConnection();
            // nullToEmpty keeps the tab label from reading "Users: null" when the node has no
            // name.
            dbName = Strings.nullToEmpty(((DatabaseNode)data).getName());
         } else if (data instanceof UsersNode) {
            conn = ((UsersNode)data).getConnection();
            dbName = Strings.nullToEmpty(((UsersNode)data).getDatabaseName());
         } else if (data instanceof UserItem) {
            conn = ((UserItem)data).getConnection();
            dbName = Strings.nullToEmpty(((UserItem)data).getDatabaseName());
            // A user name is passed only when exactly one item is selected. With several, the tab
            // opens for the database of the first item.
            if (items.length == 1) {
            	name = ((UserItem)data).getName();
            }
         } else {
            MessageDialogs.showWarning(dtviewer.getTree().getShell(), "Users Tab", "Please select a database or a user in the connection tree in the left-hand pane.");
            dtviewer.getTree().setFocus();
            return null;
         }
      }
      return openUsersTab(conn, dbName, name);
   }



	void handleCollectionSelection() {
		List<CollectionNode> rv = this.navigator.getConnectionTree().getCollectionItems();
		this.actionHandler.handleCollections(rv);
	}

	void handleDatabaseSelection() {
		List<DatabaseNode> rv = this.navigator.getConnectionTree().getDatabaseItems();
		if (rv == null || rv.isEmpty()) {
			return;
		}
		this.actionHandler.handleDatabases(rv);
	}

	/**
	 * Databases take precedence: when both database and collection selections are active, only the
	 * databases are deleted.
	 */
	void handleDeleteSelection() {
		ConnectionTree connTree = this.navigator.getConnectionTree();
		if (connTree.getDatabaseMenuState().showDrop) {
			deleteDatabases();
		} else if (connTree.getCollectionMenuState().showDrop) {
			deleteCollections();
		}
	}

	/**
	 * Only the first selected item is used. Placeholder collection nodes and any other node types
	 * are ignored.
	 */
	void onCollectionAction() {
		TreeItem[] sel = this.navigator.getConnectionTree().getSelection();
		if (sel == null || sel.length == 0) {
			return;
		}
		Object data = sel[0].getData();
		if (data instanceof CollectionNode) {
			if (((CollectionNode) data).isPlaceholder()) {
				return;
			}
			this.actionHandler.handleCollection((CollectionNode) data);
		}
	}

	void onViewAction() {
		TreeItem[] sel = this.navigator.getConnectionTree().getSelection();
		if (sel == null || sel.length == 0) {
			return;
		}
		Object data = sel[0].getData();
		if (data instanceof ViewSource) {
			if (((ViewSource) data).isPlaceholder()) {
				return;
			}
			this.actionHandler.handleView((ViewSource) data);
		}
	}

	RolesTab openRolesTab(Connection3 conn, String dbName, String roleName) {
		if (!AppInfo.checkFeature(getShell(), Feature.ROLES_TAB)) {
			return null;
		}

		// The open is logged before the connection and version checks, so it is counted even when
		// no tab opens.
		ActivityLogger.INSTANCE.logOpenedRolesTab();
		if (conn == null) {
			return null;
		}
		// An unknown server version must be confirmed by the user first. Declining opens nothing.
		if (!conn.hasServerVersion() && !confirmServerVersion(getShell(), conn, "Roles Management")) {
			return null;
		}
		// Roles management needs server 3.0.0 or later. Older servers get an explanation and no
		// tab.
		if (!conn.supports(ServerVersion.of(3, 0, 0))) {
			MessageDialog.openInformation(getShell(), "Roles Management",
					"We are very sorry!\n\n" + AppInfo.getName() + " currently supports roles management for MongoDB 3.0 and later.");
			return null;
		}
		TabManager editorTabs = this.tabHost;
		DockTabFolder dockFolder = editorTabs.getFocusedFolder();
		DTabItem tab = editorTabs.addTabAtEnd(dockFolder);
		tab.setShowClose(true);
		tab.setText("Roles: " + dbName);
		RolesTab tabRoles = RolesTab.create(dockFolder, AppWindow.this, conn, AppWindow.this.actionHandler.getRoleManager(), dbName, roleName);
		tab.setControl(tabRoles);
		editorTabs.selectTab(tab);
		tabRoles.refresh();
		return tabRoles;
	}

	/**
	 * Prefers the connection and database of the active editor, but only while the window is not
	 * busy. Falls back to the tree selection when either is missing or the name is invalid.
	 */
	RolesTab openRolesTabFromSelection() {
		Connection3 conn = null;
		String dbName = null;
		String roleName = null;

		ConnectionBoundEditor connBoundEditor = this.tabHost.getContentOfType(ConnectionBoundEditor.class);

		if (connBoundEditor != null && !this.busy) {
			conn = connBoundEditor.getConnection();
			dbName = connBoundEditor.getDatabaseName();
		}
		if (conn == null || isInvalidName(dbName)) {
			ConnectionTree connTree = this.navigator.getConnectionTree();
			TreeItem[] sel = connTree.getSelection();
			if (sel == null || sel.length == 0) {
				MessageDialogs.showInfo(connTree.getTree().getShell(), "Roles Tab", "Please select a database in the connection tree in the left-hand pane.");
				connTree.getTree().setFocus();
				return null;
			}
			Object data = sel[0].getData();
			if (data instanceof DatabaseNode) {
				conn = ((DatabaseNode) data).getConnection();
				dbName = Strings.nullToEmpty(((DatabaseNode) data).getName());
			} else if (data instanceof GroupNode) {
				conn = ((GroupNode) data).getConnection();
				dbName = Strings.nullToEmpty(((GroupNode) data).getDatabaseName());
			} else if (data instanceof RoleItem) {
				conn = ((RoleItem) data).getConnection();
				dbName = Strings.nullToEmpty(((RoleItem) data).getDatabaseName());
				// A role is preselected only when exactly one item is selected. A multi-selection
				// opens the database's roles without one.
				if (sel.length == 1) {
					roleName = ((RoleItem) data).getName();
				}
			} else {
				MessageDialogs.showInfo(connTree.getTree().getShell(), "Roles Tab",
						"Please select a database in the connection tree in the left-hand pane.");
				connTree.getTree().setFocus();
				return null;
			}

			// The $external database is rejected even when the user selected it explicitly.
			if (DatabaseNode.isExternal(dbName)) {
				MessageDialogs.showInfo(connTree.getTree().getShell(), "Roles Tab", "This operation is not available on $external.");
				connTree.getTree().setFocus();
				return null;
			}
		}

		return openRolesTab(conn, dbName, roleName);
	}

	public TasksTab openTasks() {
		return openTasksTab(this.tabHost.getFocusedFolder());
	}

	/**
	 * Only one Tasks tab exists. If one is open anywhere, it is focused and returned, and no new
	 * tab is created.
	 */
	public TasksTab openTasksTab(DockTabFolder dockFolder) {
		if (!AppInfo.checkFeature(getShell(), Feature.TASKS)) {
			return null;
		}
		TabManager editorTabs = dockFolder.getOwner();
		if (editorTabs == null || editorTabs.isDisposed()) {
			return null;
		}
		Pair<DTabItem, TasksTab> results = findFirstOfType(TasksTab.class);

		if (results != null) {
			results.getFirst().getTabFolder().setSelection(results.getFirst());
			WidgetUtils.bringToFront(results.getSecond().getShell());
			return results.getSecond();
		}

		DTabItem tab = editorTabs.addTab(dockFolder, false);
		tab.setShowClose(true);
		tab.setText("Tasks");
		TasksTab tabCtrl = TasksTab.create(dockFolder);
		tab.setControl(tabCtrl);
		editorTabs.selectTab(tab);

		return tabCtrl;
	}

	public QueryManagerTab openQueryManager() {
		return openQueryManagerTab(this.tabHost.getFocusedFolder());
	}

	/**
	 * Only one Query Manager tab exists. Reusing it also triggers a refresh, which a newly created
	 * tab does not do.
	 */
	public QueryManagerTab openQueryManagerTab(DockTabFolder dockFolder) {
		if (!AppInfo.checkFeature(getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
			return null;
		}
		Pair<DTabItem, QueryManagerTab> results = findFirstOfType(QueryManagerTab.class);

		if (results != null) {
			results.getFirst().getTabFolder().setSelection(results.getFirst());
			WidgetUtils.bringToFront(results.getSecond().getShell());
			refreshAfterApply(getTabs().getShell());
			return results.getSecond();
		}
		TabManager editorTabs = dockFolder.getOwner();

		DTabItem tab = editorTabs.addTab(dockFolder, false);
		tab.setShowClose(true);
		tab.setText("Query Manager");
		QueryManagerTab tabCtrl = QueryManagerTab.create(dockFolder);
		tab.setControl(tabCtrl);
		editorTabs.selectTab(tab);

		return tabCtrl;
	}

	void openCollectionHistory(CollectionNode colNode) {
		ActivityLogger.INSTANCE.logCollectionHistoryTreeItemClick();
		DatabaseNode dbNode = colNode.getDatabase();
		Connection3 conn = colNode.getConnection();
		// An open history tab for the same connection id, database and collection is reused
		// instead of opening a duplicate.
		List<Pair<DTabItem, CollectionHistoryTab>> existing = findAllOfType(CollectionHistoryTab.class);
		if (existing != null) {
			for (Pair<DTabItem, CollectionHistoryTab> item : existing) {
				CollectionHistoryTab c = item.getSecond();
				if (c.getConnection().getId().equals(conn.getId()) && c.getCollectionName().equals(colNode.getName())
						&& c.getDatabaseName().equals(dbNode.getName())) {
					item.getFirst().getTabFolder().setSelection(item.getFirst());
					WidgetUtils.bringToFront(item.getSecond().getShell());
					return;
				}
			}
		}
		DockTabFolder dockFolder = this.tabHost.getFocusedFolder();
		// The tab item is added before its content is built, so it must be disposed on every
		// failure path below.
		DTabItem tab = this.tabHost.addTabAtEnd(dockFolder);
		try {
			CollectionHistoryTab.create(dockFolder, tab, getController(), conn, dbNode.getName(), colNode.getName());
			tab.setShowClose(true);

			this.tabHost.selectTab(tab);
		} catch (TimeoutException e) {
			tab.dispose();
			MessageDialogs.showInfo(getShell(), "Collection History tab",
					"We can not open Collection History tab for this collection at the moment, since Collection History Cleaner is busy with this database, please try to open it in a few moments.");
		} catch (HistoryStoreException e) {
			tab.dispose();
			MessageDialogs.showError(getShell(), "Collection History tab", e);
		}
	}

	StatsTab openCollectionStats() {
		TreeItem[] sel = this.navigator.getConnectionTree().getSelection();
		if (sel == null || sel.length == 0) {
			return null;
		}
		Object data = sel[0].getData();
		if (!(data instanceof CollectionNode)) {
			return null;
		}
		CollectionNode node = (CollectionNode) data;
		if (node.isPlaceholder()) {
			return null;
		}
		DatabaseNode dbNode = node.getDatabase();
		Connection3 conn = node.getConnection();
		StatsTab statsTab = CollectionStatsFactory.create(this.tabHost.getFocusedFolder(), this, conn);
		addTab("Stats: " + dbNode.getName() + "." + node.getName(), statsTab);
		statsTab.setDatabaseName(dbNode.getName());
		statsTab.setCollectionName(node.getName());
		statsTab.refresh();

		return statsTab;
	}

	/**
	 * Accepts a database node, a database group or a collection, and shows the stats of the owning
	 * database. Inaccessible databases open nothing.
	 */
	StatsTab openDatabaseStats() {
		TreeItem[] sel = this.navigator.getConnectionTree().getSelection();
		if (sel == null || sel.length == 0) {
			return null;
		}
		Object data = sel[0].getData();
		DatabaseNode dbNode = null;
		if (data instanceof DatabaseNode) {
			dbNode = (DatabaseNode) data;
		} else if (data instanceof ConnectionHost) {
			dbNode = ((ConnectionHost) data).getDatabase();
		} else if (data instanceof CollectionNode) {
			dbNode = ((CollectionNode) data).getDatabase();
		} else {
			return null;
		}

		if (dbNode.isInaccessible()) {
			return null;
		}
		// Uses the server node's connection, not one taken from the selected item.
		Connection3 conn = dbNode.getConnectionNode().getConnection();
		StatsTab statsTab = DatabaseStatsFactory.create(this.tabHost.getFocusedFolder(), this, conn);
		addTab("Stats: " + dbNode.getName(), statsTab);
		statsTab.setDatabaseName(dbNode.getName());
		statsTab.refresh();

		return statsTab;
	}

	StatsTab openAllStats() {
		TreeItem[] sel = this.navigator.getConnectionTree().getSelection();
		if (sel == null || sel.length == 0) {
			return null;
		}
		Object data = sel[0].getData();
		if (!(data instanceof DatabaseNode)) {
			return null;
		}
		DatabaseNode dbNode = (DatabaseNode) data;
		if (dbNode.isInaccessible()) {
			return null;
		}
		Connection3 conn = dbNode.getConnectionNode().getConnection();
		StatsTab statsTab = AllStatsFactory.create(this.tabHost.getFocusedFolder(), this, conn);
		addTab("All Stats: " + dbNode.getName(), statsTab);
		statsTab.setDatabaseName(dbNode.getName());
		statsTab.refresh();
		return statsTab;
	}

	CurrentOperationsTab openCurrentOperations(TabManager tabs, Connection3 connection, String databaseName, String collectionName) {
		DockTabFolder dockFolder = tabs.getFocusedFolder();
		if (dockFolder == null) {
			return null;
		}

		// The tab control is built before its tab item is added. A missing focused folder
		// therefore opens nothing.
		CurrentOperationsTab coperationTab = CurrentOperationsTab.create(dockFolder, this, connection, databaseName, collectionName);
		DTabItem tab = tabs.addTabAtEnd(dockFolder);
		tab.setShowClose(true);
		tab.setText("Current Operations");
		tab.setControl(coperationTab);
		tabs.selectTab(tab);
		coperationTab.refresh();
		ActivityLogger.INSTANCE.logOpenedCurrentOps();

		return coperationTab;
	}

	StatsTab openServerInfo() {
		return openServerInfoTab((HostPort) null);
	}

	StatsTab openServerInfoTab(HostPort hostPort) {
		Connection3 conn = resolveServerConnection(hostPort);
		StatsTab statsTab = ServerInfoTab.create(this.tabHost.getFocusedFolder(), this, conn);
		addTab("Server Info", statsTab);
		statsTab.setDatabaseName("admin");
		statsTab.refresh();
		statsTab.addDisposeListener(new ConnectionDisposeListener(this, conn, hostPort));

		return statsTab;
	}

	Composite openServerStatusCharts() {
		return openServerStatusChartsTab((HostPort) null);
	}

	Composite openServerStatusChartsTab(HostPort hostPort) {
		if (!AppInfo.checkFeature(getShell(), Feature.SERVER_STATUS_CHARTS)) {
			return null;
		}
		Connection3 conn = resolveServerConnection(hostPort);
		Composite statsTab = ServerStatusChartsTab.create(this.tabHost.getFocusedFolder(), conn);
		addTab("Server Status Charts", (TabContent) statsTab);
		statsTab.addDisposeListener(new ConnectionCloseListener(this, conn, hostPort));

		return statsTab;
	}

	StatsTab openServerStatus() {
		return openServerStatusTab((HostPort) null);
	}

	StatsTab openServerStatusTab(HostPort hostPort) {
		Connection3 conn = resolveServerConnection(hostPort);
		StatsTab statsTab = ServerStatusTab.create(this.tabHost.getFocusedFolder(), this, conn);
		addTab("Server Status", statsTab);
		statsTab.setDatabaseName("admin");
		statsTab.refresh();
		statsTab.addDisposeListener(new ConnectionDisposeListener(this, conn, hostPort));

		return statsTab;
	}

	/**
	 * Returns the selected data source's connection, or null when nothing or a non-data-source
	 * item is selected. With a host and port, it tries a connection to that single server instead.
	 */
	private Connection3 resolveServerConnection(HostPort hostPort) {
		TreeItem[] sel = this.navigator.getConnectionTree().getSelection();
		if (sel == null || sel.length == 0) {
			return null;
		}
		Object data = sel[0].getData();

		if (data instanceof DataSourceNode) {
			Connection3 conn = ((DataSourceNode) data).getConnection();

			if (hostPort != null) {
				ConnectionConfig config = conn.getConfig();
				Logger.info("Showing server status for single shard server: " + conn.getServerInfo().getDisplayName());
				// Points the config obtained from the selected connection at the single host
				// before connecting.
				config.setServer(hostPort.getHost(), hostPort.getPort());
				try {
					conn = ConnectionManager.getInstance().connect(config);
				} catch (ConnectionException e) {
					// fall back to the selected connection when the single server cannot be reached
					Logger.error("Error during establishing connection to dedicated server. Showing default status charts.\n" + e);
				}
			}
			return conn;
		}
		return null;
	}

	void openIndexManagerForSelection() {
		TreeItem[] sel = this.navigator.getConnectionTree().getSelection();
		if (sel == null || sel.length == 0) {
			return;
		}

		IndexManagerView view = openIndexManager(sel[0].getData());
		if (null != view) {
			view.activate();
		}

	}

	StatsTab openIndexProperties(Object data) {
		IndexPropertiesTab tab = null;

		if (data instanceof IndexNode) {
			IndexNode idxNode = (IndexNode) data;
			CollectionNode colNode = idxNode.getParentFolder().getCollection();
			tab = openDetailTab("Index Properties: " + idxNode.getIndexName(), colNode.getConnection(), idxNode.getDatabaseName(), idxNode.getCollectionName(), idxNode.getIndexName());
			tab.setDatabaseName(colNode.getDatabaseName());
			tab.setCollectionName(colNode.getName());
			tab.refresh();
		}

		return tab;
	}

	StatsTab openIndexPropertiesFromSelection() {
		TreeItem[] sel = this.navigator.getConnectionTree().getSelection();
		if (sel == null || sel.length == 0) {
			return null;
		}
		return openIndexProperties(sel[0].getData());
	}

	/**
	 * The suggested page size comes from the connection's config, or from the app settings when
	 * there is no connection. Cancel, a non-number or a value of 0 or less opens no tab.
	 */
	CollectionTab openCollectionView(Connection3 conn, String dbName, String colName) {
		if (!AppInfo.checkFeature(getShell(), Feature.COLLECTION_TAB)) {
			return null;
		}
		int count = 0;
		if (conn != null) {
			count = conn.getConfig().getPageSize();
		} else {
			count = AppSettings.getInstance().getPageSize();
		}

		InputDialog countDlg = new InputDialog(getShell(), "Collection View Page Size", "Initial Page Size:", String.valueOf(count), new LoadCountValidator(this));

		if (countDlg.open() != Window.OK) {
			return null;
		}

		try {
			count = Integer.parseInt(countDlg.getValue());
			if (count <= 0) {
				return null;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		ActivityLogger.INSTANCE.logOpenedCollectionViewCustomPageSize();
		CollectionTab tab = openCollectionTab(dbName, colName, conn);
		tab.setPageSize(count);
		// Loads the first page, starting at 0, with the chosen size.
		tab.loadPage(count, 0, false);
		return tab;
	}

	ViewTab openViewTabWithPageSize(Connection3 conn, String dbName, ViewInfo viewInfo) {
		if (!AppInfo.checkFeature(getShell(), Feature.COLLECTION_TAB)) {
			return null;
		}
		int count = 0;
		if (conn != null) {
			count = conn.getConfig().getPageSize();
		} else {
			count = AppSettings.getInstance().getPageSize();
		}

		InputDialog countDlg = new InputDialog(getShell(), "View Tab Page Size", "Initial Page Size:", String.valueOf(count), new DocumentCountValidator(this));

		if (countDlg.open() != Window.OK) {
			return null;
		}

		try {
			count = Integer.parseInt(countDlg.getValue());
			if (count <= 0) {
				return null;
			}
		} catch (NumberFormatException e) {
			return null;
		}
		ActivityLogger.INSTANCE.logOpenedViewView();
		ViewTab tab = openViewTab(this.tabHost, dbName, viewInfo, conn);
		tab.setPageSize(count);
		tab.loadPage(count, 0, false);
		return tab;
	}

	void openGridFs(Connection3 conn, String dbName, String bucketName) {
		if (!AppInfo.checkFeature(getShell(), Feature.GRIDFS_TAB)) {
			return;
		}
		ActivityLogger.INSTANCE.logOpenedGridFsTab();
		BucketTab tab = openBucketTab(dbName, bucketName, conn);
		tab.setDatabaseName(dbName);
		tab.setBucketName(bucketName);
		tab.initialize();
		tab.load();
	}

	void deleteCollections() {
		List<CollectionNode> rv = this.navigator.getConnectionTree().getCollectionItems();
		this.actionHandler.deleteNodes(rv);
	}

	void deleteDatabases() {
		List<DatabaseNode> sel = this.navigator.getConnectionTree().getDatabaseItems();
		this.actionHandler.deleteNodes(sel);
	}

	/**
	 * Drops the selected GridFS buckets after one confirmation. Each bucket's .files and .chunks
	 * collection nodes are collected first, so the controller can be told about them after the
	 * drop. Either one may be absent.
	 */
	void dropBuckets() {
		List<CollectionNode> toDo = new ArrayList<>();

		List<GridFsBucketNode> buckets = this.navigator.getConnectionTree().getBucketItems();
		for (GridFsBucketNode bucket : buckets) {
			DatabaseNode dbNode = bucket.getDatabase();
			if (dbNode == null) {
				continue;
			}
			CollectionNode filesNode = dbNode.findCollection(bucket.getName() + ".files");
			CollectionNode chunksNode = dbNode.findCollection(bucket.getName() + ".chunks");

			if (filesNode != null) {
				toDo.add(filesNode);
			}

			if (chunksNode != null) {
				toDo.add(chunksNode);
			}

		}
		// Checked after the loop, so an empty selection returns here with nothing dropped and no
		// dialog shown.
		if (buckets.isEmpty()) {
			return;
		}
		// The first bucket's connection is used only to name the server in the dialog. Each bucket
		// is dropped through its own connection.
		Connection3 conn = buckets.get(0).getConnection();
		if (conn == null) {
			return;
		}

		int mbResult;
		if (buckets.size() == 1) {
			mbResult = MessageDialogs.open(getShell(), "Drop Bucket", "Drop bucket\n" + buckets.get(0).getDatabaseName() + "." + buckets.get(0).getName() + "\non\n" + conn.getConnectionName() + " ?\n\nThis operation cannot be undone.",

					3, new String[] { "&Drop Bucket", "&Cancel" }, 0);
		} else {
			mbResult = MessageDialogs.open(getShell(), "Drop Buckets", "Drop " + buckets.size() + " buckets\non\n" + conn.getConnectionName() + " ?\n\nThis operation cannot be undone.",

					3, new String[] { "&Drop Buckets", "&Cancel" }, 0);
		}
		// Button index 0 is the drop button and also the default. Any other result, including
		// closing the dialog, cancels.
		if (mbResult != 0) {
			return;
		}

		// The bucket leaves the tree and its GridFS tabs close, also when its collections are not
		// listed in the Collections folder.
		buckets.forEach(bucket -> {
			bucket.getConnection().dropBucket(bucket.getDatabaseName(), bucket.getName());
			bucket.remove();
			this.navigator.getConnectionTree().getTreeViewer().refresh(bucket.getParentFolder());
			this.streamEditorsFor(BucketTab.class, bucket.getConnection(), bucket.getDatabaseName())
					.filter(tab -> bucket.getName().equals(tab.getDefaultCollectionName()))
					.collect(Collectors.toList())
					.forEach(tab -> tab.getTabItem().dispose());
		});

		this.actionHandler.onCollectionsDropped(toDo);
	}

	/**
	 * Copies each source database to the target connection using the mode chosen per target in
	 * mapTargetNames. Nothing is copied if any source database is empty or any connection is down.
	 */
	void copyDatabases(ConnectionNode targetNode, List<DatabaseNode> sourceNodes) {
		if (targetNode == null || sourceNodes == null || sourceNodes.isEmpty()) {
			return;
		}
		List<DatabaseNode> emptySourceNodes = sourceNodes.stream().filter(node -> node.isEmpty()).collect(Collectors.toList());
		if (!emptySourceNodes.isEmpty()) {
			showEmptySourceWarning(emptySourceNodes);
			return;
		}

		boolean failedTargetConn = !targetNode.getConnection().isConnected();

		boolean failedDbConn = sourceNodes.stream().anyMatch(node -> !node.getConnection().isConnected());

		if (failedTargetConn || failedDbConn) {
			String src = failedTargetConn ? "target" : "source";
			// Reported as a target failure when both sides are down. The copy clipboard is
			// cleared, so the paste cannot be retried as is.
			MessageDialogs.showError(this.parentShell, "Copy Database", "Failed to read from " + src + " server.");

			getConnectionTree().getClipboard().clearNodes();
			return;
		}

		// Union of database names across all source connections. A source database passes if its
		// name exists on any of those servers.
		Set<String> sourceDbNames = sourceNodes.stream().map(node -> node.getConnection().getDatabaseNames(true)).flatMap(list -> list.stream()).collect(Collectors.toSet());

		List<DatabaseNode> notExistingDbs = sourceNodes.stream().filter(node -> !sourceDbNames.contains(node.getName())).collect(Collectors.toList());

		if (!notExistingDbs.isEmpty()) {
			String notTargetDbNamesMsg = notExistingDbs.stream().map(node -> node.getName()).collect(Collectors.joining(", ", "[", "]"));

			MessageDialogs.showError(this.parentShell, "Copy Database", "Database(s) not found on the source server:\n" + notTargetDbNamesMsg);

			return;
		}
		try {
			for (Map.Entry<ExportTarget, DatabaseNode> entry : mapTargetNames(sourceNodes, targetNode.getConnection()).entrySet()) {
				ExportTarget exportTarget = entry.getKey();
				DatabaseNode sourceDb = entry.getValue();
				String connName = sourceDb.getConnection().getConfig().getName();
				// The progress task is built lazily, only when the copy needs it.
				LazyValue copyTask = new LazyValue(() -> createCopyProgressTask(entry, targetNode.getConnection(), connName));
				if (exportTarget.getMode() == TargetMode.CREATE_NEW_TARGET) {
					copyIntoNewDatabase(targetNode, exportTarget, sourceDb, copyTask);
				} else if (exportTarget.getMode() == TargetMode.REPLACE_TARGET) {
					replaceDatabaseAndCopy(targetNode, exportTarget, sourceDb, copyTask);
				} else if (exportTarget.getMode() == TargetMode.APPEND) {
					DatabaseNode targetNameNode = targetNode.findMember(sourceDb.getName());
					copyDatabase(sourceDb, targetNameNode, copyTask);
				} else {
					throw new Exception("Not supported CopyMode: " + exportTarget.getMode());
				}
			}

		} catch (CopyCanceledException e) {
			return;
		} catch (Exception e) {
			MessageDialogs.showError(this.parentShell, "Process failed.", e);
		}
	}



    private void replaceDatabaseAndCopy(ConnectionNode connection, ExportTarget exportTarget,
        DatabaseNode sourceDB, LazyValue mainTask) throws Exception
    {
        String srcDb = sourceDB.getName();
        List<DatabaseNode> deleted =
            Arrays.asList(new DatabaseNode[] { connection.findMember(srcDb) });
        // Drops the database with the source's name on the target connection, then lists the names
        // again. join blocks until both steps are done. The copy goes ahead only if the name is no
        // longer listed.
        boolean deletion =
                CompletableFuture.runAsync(() -> connection.getConnection().getDatabase(srcDb).drop())
                        .thenApply(
                            v -> !connection.getConnection().getDatabaseNames(true).contains(srcDb))
                        .join();
        if (deletion) {
            // syncExec is called from a pool thread and joined, so the tree has dropped the old
            // node before the copy builds a new one.
            CompletableFuture.runAsync(() -> WidgetUtils.syncExec(() -> refreshDatabases(deleted)))
                    .join();
            String newDatabaseName =
                this.getDatabaseName(connection.getConnection(), exportTarget.getName());
            copyDatabase(sourceDB, new DatabaseNode(newDatabaseName, connection), mainTask);
        } else {
            throw new Exception("The target database wasn't deleted.");
        }
    }

    private void copyIntoNewDatabase(ConnectionNode connection, ExportTarget exportTarget,
        DatabaseNode sourceDB, LazyValue mainTask) throws Exception
    {
        String newDatabaseName = this.getDatabaseName(connection.getConnection(),
            exportTarget.getName());
        copyDatabase(sourceDB, new DatabaseNode(newDatabaseName, connection), mainTask);
    }

    /**
     * Names are listed one per line, each in brackets: two databases a and b give "[a]\n[b]". The
     * verb follows the count.
     */
    private void showEmptySourceWarning(List<DatabaseNode> emptyDatabases)
    {
        var databases =
            emptyDatabases.stream().map(db -> db.getName()).collect(Collectors.joining("]\n[",
                "[", "]"));
        var isAre = emptyDatabases.size() == 1 ? " is" : " are";
        var database = TextUtils2.pluralize("database", emptyDatabases.size() == 1);
        MessageDialogs.showWarning(this.parentShell, "Copy/Paste operation",
            "Operation can't be executed, as " + database + isAre + " empty: \n" + databases);
    }

    /**
     * Progress counts finished child tasks. When the task finishes, the target connection is
     * revealed in the tree on the UI thread.
     */
    private ProgressTask createCopyProgressTask(Map.Entry<ExportTarget, DatabaseNode> exportMapping,
        Connection3 connection, String id)
    {
        var target = exportMapping.getKey();
        var source = exportMapping.getValue();
        var targetDb = connection.getConfig().getName();
        return getTaskRunner().newTask().title("Copy Database") //$NON-NLS-1$
                .withOptions(TaskOption.PROGRESS_AS_NUM_OF_FINISHED_CHILDREN)
                .withDescription(
                    new StyledString("Source DB: ") //$NON-NLS-1$
                            .append(source.getStyledLabel()).append(" @ ").append(id), //$NON-NLS-1$
                    new StyledString("Target DB: ") //$NON-NLS-1$
                            .append(target.getName()).append(" @ ").append(targetDb)) //$NON-NLS-1$
                .onSuccess(s -> {
                    WidgetUtils.syncExec(() -> getController().revealConnection(connection, null));
                    return null;
                }).build();
    }

    private String getDatabaseName(Connection3 targetConnection, String seedDBName)
        throws Exception
    {
        // Both arguments are required, and the target must be connected.
        if (targetConnection == null || seedDBName == null) {
            throw new IllegalArgumentException();
        }
        if ((targetConnection == null) || !targetConnection.isConnected()) {
            throw new Exception("Currently not connected");
        }

        // The name comes from the handle the connection returns for the seed name, fetched on a
        // pool thread and joined.
        return (CompletableFuture
                .supplyAsync(() -> targetConnection.getDatabase(seedDBName)).join()).getName();
    }

    private Map<ExportTarget, DatabaseNode> mapTargetNames(List<DatabaseNode> copyFrom,
        Connection3 paste2Connection) throws CopyCanceledException
    {
        // oneMany tells the dialog that more than one database is being copied.
        boolean oneMany = copyFrom.size() > 1;
        boolean applyToAll = false;
        boolean isMongoWrapper = true;
        // A HashMap does not keep the order of copyFrom.
        Map<ExportTarget, DatabaseNode> exportMapping = new HashMap<>();
        var existingDbs = paste2Connection.getDatabaseNames(isMongoWrapper);
        ExportTarget carry = null;
        for (DatabaseNode node : copyFrom) {
            if (existingDbs.contains(node.getName())) {
                // Once "apply to all" is chosen, later clashing databases reuse the carried mode
                // and enabled flag, each under its own source name, with no further prompt.
                if (applyToAll && carry != null) {
                    exportMapping.put(
                        new ExportTarget(this, node.getName(), carry.getMode(), carry.isEnabled()),
                        node);
                    continue;
                }
                // Names already assigned in this batch are passed to the validator, so two sources
                // cannot be given the same new name.
                Set<String> carried = exportMapping.keySet().stream().map(t -> t.getName())
                        .collect(Collectors.toSet());
                var result =
                    this.promptTargetName(paste2Connection, node.getName(), node.getConnection(),
                        oneMany, carried);
                // An empty result skips this database; it stays out of the map and leaves
                // applyToAll and carry as they were.
                if (result.isPresent()) {
                    applyToAll = result.get().isEnabled();
                    carry = result.get();
                    exportMapping.put(result.get(), node);
                }
            } else {
                // A name not yet on the target is copied as a new database under the same name.
                exportMapping.put(
                    new ExportTarget(this, node.getName(), TargetMode.CREATE_NEW_TARGET, false),
                    node);
            }
        }
        return exportMapping;
    }

    private Optional<ExportTarget> promptTargetName(Connection3 paste2Connection,
        String sourceName, Connection3 copyFromConnnection, boolean oneMany, Set<String> carried)
        throws CopyCanceledException
    {
        var existingDbs = paste2Connection.getDatabaseNames(false);
        var dialog = new NameConflictDialog(this.parentShell,
            "Database with the name [" + sourceName + "] already exists. Add database as a:",
            "Copy_of_" + sourceName, buildNameValidator(existingDbs, carried), sourceName,
            copyFromConnnection.getConfig().getName(),
            paste2Connection.getConfig().getName(), oneMany);
        // A CopyCanceledException from the prompt ends the whole mapping, and nothing is returned.
        int option = dialog.open();
        if (option == Window.OK) {
            // Only CREATE_NEW_TARGET uses the name typed in the dialog; every other mode keeps the
            // source name.
            if (dialog.getTargetMode() == TargetMode.CREATE_NEW_TARGET) {
                return Optional.of(new ExportTarget(this, dialog.getValue(),
                    TargetMode.CREATE_NEW_TARGET, dialog.isApplyToAll()));
            }
            return Optional.of(new ExportTarget(this, sourceName, dialog.getTargetMode(),
                dialog.isApplyToAll()));
        } else if (option == 9) {
            return Optional.empty();
        } else if (option == 7 || option == Window.CANCEL) {
            throw new CopyCanceledException("Database copy/Paste operation canceled by user");
        }
        return Optional.empty();
    }

    private Function<String, Optional<String>> buildNameValidator(List<String> existingDbs,
        Set<String> carried)
    {
        return new Function<String, Optional<String>>() {

            @Override
            public Optional<String> apply(String name)
            {
                // An existing or already assigned name is rejected before the syntax check. An
                // empty Optional means the name is valid, and several syntax errors are joined one
                // per line.
                if (existingDbs.contains(name) || carried.contains(name)) {
                    return Optional.of("This name already exists.");
                }
                List<String> errors;
                errors = MongoNameValidator.validateDatabaseName(name);
                if (errors.isEmpty())
                    return Optional.empty();
                else
                    return Optional.of(String.join("\n", errors));
            }};
    }

    void copyDatabase(DatabaseNode from, DatabaseNode to, LazyValue mainTask)
    {
        if (from == null || to == null)
            return;
        if (from.getConnection() == null || to.getConnection() == null)
            return;
        // Copying onto the same name on the same server is refused.
        if (from.getName().equals(to.getName())
                && from.getConnection().isSameServer(to.getConnection())) {
            MessageDialogs.showError(this.getShell(), "Copy Collections",
                "Cannot copy database '" + from.getName() + "' onto itself.");
            return;
        }
        from.getConnection().loadCollections(from.getName(), true, exc -> {
            // The callback may run after the window is closed and off the UI thread, so it checks
            // disposal first and moves UI work into asyncExec.
            if (this.getShell().isDisposed()) {
                return;
            }
            if (exc != null) {
                this.getShell().getDisplay()
                        .asyncExec(() -> MessageDialogs.showError(this.getShell(),
                            "Copy Database", "Failed to read source collection names", exc));
                return;
            }

            this.getShell().getDisplay().asyncExec(() -> {
                ConnectionTree connectionTree = this.navigator.getConnectionTree();
                // Parents are refreshed before the database node itself, so the tree loads the
                // collection and view names that were just read.
                from.forEachFolder(connectionHost -> {
                    if (!(WidgetUtils.isDisposed(
                        connectionTree.getTreeViewer().getTree())))
                        connectionTree.getTreeViewer().refresh(connectionHost, true);
                });
                connectionTree.getTreeViewer().refresh(from, true);

                List<CollectionNode> collsAndViews = new ArrayList<>();
                collsAndViews.addAll(from.getCollectionItems());
                List<ViewNode> views = from.getSystemCollectionItems();
                // Only views flagged to travel with collections join the collection jobs; views
                // from getViewsToCreate are passed separately.
                for (ViewNode vn : views) {
                    if (vn.isCopiedWithCollections())
                        collsAndViews.add(vn);
                }

                copyCollectionsWithOptions(collsAndViews, from.getViewItems(), to, true,
                    mainTask);
            });
        });

    }

    /**
     * Duplicates the selected collection within its own database.
     */
    void copySelectedDatabase()
    {
        // Only the first selected item is used; views are ignored, and the copy goes into the
        // collection's own database without validators.
        TreeItem sel[] = this.navigator.getConnectionTree().getSelection();
        if (sel == null || sel.length == 0)
            return;

        Object node = sel[0].getData();
        if (node instanceof CollectionNode) {
            if (node instanceof ViewNode)
                return;
            CollectionNode collNode = (CollectionNode) node;

            // Create a list containing the currently selected collection
            List<CollectionNode> selCollOrView =
                new ArrayList<CollectionNode>();
            selCollOrView.add(collNode);

            this.copyCollectionsWithOptions(selCollOrView, null, collNode.getDatabase(), false,
                LazyValue.empty());
        }
    }

    void copyCollectionsIntoDatabase(List<CollectionNode> selectedCollections,
        ConnectionNode targetDatabase)
    {
        if (selectedCollections == null || targetDatabase == null
                || selectedCollections.isEmpty()) {
            return;
        }

        // The list of target names grows as missing databases are created, so each missing name is
        // created only once.
        List<String> targetDbNames = targetDatabase.getMembers().stream().map(db -> db.getName())
            .collect(Collectors.toList());
        Set<String> selectedDbNames =
            selectedCollections.stream().map(c -> c.getDatabaseName()).collect(Collectors.toSet());
        selectedDbNames.forEach(sdb -> {
            if (!targetDbNames.contains(sdb)) {
                // create the missing database on the target connection
                this.onDatabaseCreated(targetDatabase, sdb);
                targetDbNames.add(sdb);
            }
        });

        // Every collection goes into the target database named after the first selection's
        // database. Databases for the other selections are only created.
        var targetDatabaseNode =
            targetDatabase.findMember(selectedCollections.get(0).getDatabaseName());

        this.copyCollections(selectedCollections, null, targetDatabaseNode);

    }

    /**
     * 
     * @param copyFrom
     *     selected collections to be copied
     * @param views
     *     views to be created in the target database, or null
     * @param copyTo
     *     the target database into which the collections are copied
     * @return
     *     true if the copy was started, false if copying was cancelled or failed
     */
    boolean copyCollections(List<CollectionNode> copyFrom,
        List<ViewSource> views, DatabaseNode copyTo)
    {
        return copyCollectionsWithOptions(copyFrom, views, copyTo, true, LazyValue.empty());
    }

    boolean copyCollectionsWithOptions(List<CollectionNode> copyFrom,
        List<ViewSource> views, DatabaseNode copyTo, boolean copyDocValidatorVal,
        LazyValue mainTask)
    {
        // Returns false when the target is null or read-only, when a source connection is closed,
        // when reading the sources fails, or when the user declines the validator warning. True
        // only means the copy was scheduled.
        if (copyTo == null || copyTo.isReadOnly()) {
            return false;
        }

        if (copyFrom != null) {
            for (CollectionNode collectionNode : copyFrom) {
                if (collectionNode.getConnection() == null
                        || !collectionNode.getConnection().isConnected()) {
                    MessageDialogs.showError(this.getShell(), "Copy Collections",
                        "Source connection has been closed");
                    return false;
                }

            }

            boolean anyExists;
            try {
                // collectionExists is true only for sources with a validator, so the warning below
                // appears only when at least one source carries a validator and the target cannot
                // take it.
                anyExists = copyFrom.stream().anyMatch(c -> {return collectionExists(c);});
            } catch (Exception e) {
                MessageDialogs.showError(this.getShell(), "Copy Collections / Views",
                    "Failed to access source collections", e);
                return false;
            }

            // The negated check has false as its fallback, so no warning appears when the fallback
            // is used.
            if (anyExists &&
                    (Boolean)ValidatorSupport.getOrDefault(
                    () -> !ValidatorSupport.canCopyValidatorsToDatabase(copyTo.getConnection(),
                                            copyTo.getName()), false)) {
                if (!MessageDialogs.confirmWithKey(this.getShell(),
                    "Copy Collection", "Please note that document validator "
                            + "will not be copied.",
                    "CopyCollectionsWithoutDocumentValidator")) {
                    return false;
                }
            }

        }

        // The inputs are copied into new lists before the async callback reads them.
        List<CollectionNode> toCopy = new ArrayList<>();
        List<ViewSource> toCopyViews = new ArrayList<>();
        if (copyFrom != null) {
            toCopy.addAll(copyFrom);
        }
        if (views != null)
            toCopyViews.addAll(views);

        copyTo.getConnection().loadCollections(copyTo.getName(), true, exc -> {
            if (this.getShell().isDisposed()) {
                return;
            }
            if (exc != null) {
                this.getShell().getDisplay().asyncExec(
                    () -> MessageDialogs.showError(this.getShell(), "Copy Collections / Views",
                        "Failed to read target collection/view names", exc));
                return;
            }

            this.getShell().getDisplay().asyncExec(() -> {
                ConnectionTree connectionTree = this.navigator.getConnectionTree();
                copyTo.forEachFolder(connectionHost -> {
                    if (!(WidgetUtils.isDisposed(
                        connectionTree.getTreeViewer().getTree())))
                        connectionTree.getTreeViewer().refresh(connectionHost, true);
                });

                try {
                connectionTree.getTreeViewer().refresh(copyTo, true);
                }
                catch (Exception e) {
                    Logger.error(e);
                }

                // Views are created only when the collection jobs were not cancelled in a dialog.
                if (runCopyJobs(toCopy, copyTo, copyDocValidatorVal, mainTask)) {
                    copyViews(toCopyViews, copyTo, mainTask);
                }
            });
        });

        return true;
    }

    public void copyIndexes(List<SourceCollectionNode> copyFrom, IndexTargetNode copyTo)
    {
        if ((copyFrom == null) || copyFrom.isEmpty() || (copyTo == null)) {
            return;
        }

        // A set drops index specs that are identical across several sources.
        Set<Document> srcIndexInfos = new HashSet<>();

        try {
            for (SourceCollectionNode source : copyFrom) {
                Connection3 sourceConnection = source.getConnection();

                // A closed source connection stops the whole operation with an error dialog before
                // any copy is set up.
                if (sourceConnection.isClosed()) {
                    throw new IllegalStateException("Source connection was closed.");
                }

                String srcDbName = source.getDatabaseName();
                String srcDbColName = source.getCollectionName();
                MongoCollection<Document> sourceColl = sourceConnection.getMongoClient().getDatabase(srcDbName)
                    .getCollection(srcDbColName);

                sourceColl.listIndexes().into(srcIndexInfos);
            }
        } catch (Exception e) {
            MessageDialogs.showError(this.getShell(), "Failed to acquire index info.", e);
            return;
        }

        final IndexCopyTask copyTask =
            new IndexCopyTask(copyTo.getConnection(),
                copyTo.getDatabaseName(), copyTo.getCollectionName(), InsertMode.ABORT);
        final IndexCopyProcessor indexCopier = copyTask.getProcessor();

        // validate source list
        if (!indexCopier.validateSources(copyFrom, copyTo.getIndexNodes(),
                msg -> MessageDialogs.showWarning(getShell(), "Process failed.", msg))) {
            return;
        }

        // Keeps only the selected index names that are applicable to the target. Each rejected
        // index shows its own warning.
        List<Document> indexInfos =
            srcIndexInfos.stream().filter(d -> (copyFrom.stream()
                    .anyMatch(i -> d.getString("name").equals(i.getIndexName()))))
                    .filter(i -> indexCopier.isApplicable(i, copyTo,
                        msg -> MessageDialogs.showWarning(getShell(), "Process failed.", msg)))
                    .collect(Collectors.toList());

        // The index tab status is set on the UI thread before the copy task starts.
        WidgetUtils.asyncExec(() -> {
            Pair data =
                findIndexTab(copyTo.getConnection(), copyTo.getDatabaseName(),
                    copyTo.getCollectionName());

            IndexManagerView indexMgr = (data != null ? (IndexManagerView) data.getSecond() : null);
            if ((indexMgr != null) && CollectionUtils.isNotEmpty(copyFrom)) {
                indexMgr.getStatusLine().setStatus(
                    (copyFrom.size() > 1 ? "Copying indexes are in progress"
                            : "Copying index is in progress"),
                    IndexStatus.IN_PROGRESS);
            }

            // actual copy work done here
            TaskExecutor.execute(
                new ExportTask(this, copyTask, indexInfos), null,
                new CopyIndexesTask(this, indexMgr, copyFrom));
        });
    }

    public List listIndexNames(CollectionNode node)
    {
        // Without loaded index nodes the indexes are read from the server on the calling thread;
        // otherwise the labels of the loaded nodes are used.
        if (!node.getChildren().isLoaded()) {
            Set<Document> srcIndexInfos = new HashSet<>();
            MongoCollection mc;

            mc = (MongoCollection)node.getConnection().getMongoClient()
                    .getDatabase(node.getDatabaseName())
                    .getCollection(node.getName());
            mc.listIndexes().into(srcIndexInfos);
            return srcIndexInfos.stream().map(
                d -> d.getString("name")).collect(Collectors.toList());
        }
        return node.getChildren().getItems().stream().map(tvi -> tvi.getIndexName())
                .collect(Collectors.toList());
    }

    /**
     * Copy collections into an existing collection target.
     *
     * @param selectedColNodes
     * @param targetCollection
     *
     */
    public void copyCollectionsToCollection(List<CollectionNode> selectedColNodes,
        CollectionNode targetCollection)
    {

        // There is no null check on either argument. A closed source connection stops the copy
        // before any dialog appears.
        for (CollectionNode collectionNode : selectedColNodes) {
            if (collectionNode.getConnection() == null
                    || !collectionNode.getConnection().isConnected()) {
                MessageDialogs.showError(this.getShell(), "Copy Collections",
                    "Source connection has been closed");
                return;
            }
        }

        if (selectedColNodes.stream().anyMatch(c -> {return collectionExists(c);})
                && (Boolean)ValidatorSupport.getOrDefault(
                () ->!ValidatorSupport.canCopyValidatorToCollection(targetCollection.getConnection(),
                targetCollection.getDatabase().getName(), targetCollection.getName()), false)) {
            if (!MessageDialogs.confirmWithKey(this.getShell(), "Copy Collection",
                "Please note that document validator "
                        + "will not be copied.", "CopyCollectionsWithoutDocumentValidator")) {
                return;
            }
        }

        var opdlg = new CollectionCopier(getTaskRunner(), getConnectionTree(), getController(),
                getShell(), getTaskManager());
        var copied = opdlg.copyCollections(selectedColNodes, targetCollection);
        // Views are refreshed only when the copier reports a copy.
        if (copied) {
            this.refreshViews();
        }
    }

    /**
     * Returns true only when a validator lookup for the collection yields a value; if the lookup
     * falls back to the empty default, the result is false.
     */
    private boolean collectionExists(CollectionNode c)
    {
        MongoDatabase db = c.getConnection().getDatabase(c.getDatabaseName());
        String colName = c.getName();
        Optional<?> col =
            (Optional<?>)ValidatorSupport.getOrDefault(
                () -> ValidatorSupport.getValidator(db, colName), Optional.empty());

        return col.isPresent();
    }

    /**
     * Returns false only when the user closes an options dialog without OK. With a null list, a
     * null target or no connection it returns true and does nothing.
     */
    private boolean runCopyJobs(List<CollectionNode> toCopy,
        DatabaseNode copyTo, boolean copyDocValidator, LazyValue mainTask)
    {
        if (toCopy == null)
            return true;
        if (copyTo == null)
            return true; // canceled
        
        if (copyTo.getConnection() == null)
            return true;

        List<ExportRequest> transactionalData = new ArrayList<ExportRequest>();
        var targetConnection = copyTo.getConnection();
        var targetCollections = targetConnection.getCollectionNames(copyTo.getName(), true);
        boolean apply2All; // whether to reuse configured options for all source collections
        boolean copyIdx = true;
        boolean copyData = true;
        InsertMode flagC = InsertMode.INSERT_WITH_NEW_ID_ON_CLASH;
        TargetMode flagE = TargetMode.APPEND;
        apply2All = false;
        for (int i = 0; i < toCopy.size(); i++) {
            CollectionNode node = toCopy.get(i);
            TargetMode targetMode = TargetMode.APPEND;
            InsertMode clashMode = InsertMode.INSERT_WITH_NEW_ID_ON_CLASH;
            boolean copyIndex = true;
            boolean copyDocValidatorInCall = true;
            String targetColName = node.getName();
            // The options dialog appears only when the target already has a collection with this
            // name; other collections are appended under their own name.
            if (targetCollections != null && targetCollections.contains(node.getName())) {
                if (apply2All == false) {
                    final DatabaseNode sourceDBNode = node.getDatabase();
                    final Connection3 sourceConnection = sourceDBNode.getConnection();

                    String defCopyName =
                        generateCopyName(transactionalData, targetCollections, node);

                    DuplicateMode duplication = DuplicateMode.DEFAULT;
                    // Views can only be replaced. A source in the same database on the same server
                    // is copied into itself when validators are copied, or duplicated otherwise.
                    if (node instanceof ViewNode) {
                        duplication = DuplicateMode.REPLACE_ONLY;
                    } else if (node.getDatabaseName().equals(copyTo.getName())
                            && targetConnection.isSameServer(node.getConnection())) {
                        duplication = copyDocValidator
                                ? DuplicateMode.COPY_INTO_SELF
                                : DuplicateMode.DUPLICATE;
                    }

                    boolean defVal = (Boolean)ValidatorSupport.getOrDefault(
                        () -> ValidatorSupport.canCopyValidatorToCollection(targetConnection,
                            copyTo.getName(), defCopyName),
                        false) && collectionExists(node);

                    CopyOptionsDialog dialog = new CopyOptionsDialog(this.getShell(),
                        defCopyName, i < toCopy.size() - 1, true, defVal, duplication);
                    dialog.setSourceAndTarget(sourceConnection, sourceDBNode.getName(),
                        node.getName(), targetConnection, copyTo.getName(),
                        node.getName());
                    

                    // special case: a single collection copied within the same database
                    if (toCopy.size() == 1 && sourceDBNode == copyTo) {
                        dialog.setTargetMode(TargetMode.CREATE_NEW_TARGET);
                    }

                    if (dialog.open() != Window.OK) {
                        return false;
                    }

                    targetMode = dialog.getTargetMode();
                    clashMode = dialog.getInsertMode();
                    copyIndex = dialog.isCopyIndexes();
                    copyDocValidatorInCall = dialog.isCopyDocumentValidator();

                    // A new target always inserts with new ids on clash, and replacing always
                    // overwrites existing documents, whatever insert mode the dialog returned.
                    if (targetMode == TargetMode.CREATE_NEW_TARGET) {
                        targetColName = dialog.getNewName();
                        clashMode = InsertMode.INSERT_WITH_NEW_ID_ON_CLASH;
                    } else if (targetMode == TargetMode.REPLACE_TARGET) {
                        clashMode = InsertMode.OVERWRITE_EXISTING;
                    }

                    apply2All = dialog.isApplyToAll();
                    if (apply2All) {
                        flagE = targetMode;
                        flagC = clashMode;
                        copyIdx = copyIndex;
                        copyData = copyDocValidatorInCall;
                    }

                } else {
                    // reuse the options chosen for all source collections
                    targetMode = flagE;
                    clashMode = flagC;
                    copyIndex = copyIdx;
                    copyDocValidatorInCall = copyData;
                    // Under a carried CREATE_NEW_TARGET each collection still gets its own
                    // generated name.
                    if (targetMode == TargetMode.CREATE_NEW_TARGET) {
                        String defCopyName =
                            generateCopyName(transactionalData, targetCollections, node);
                        targetColName = defCopyName;
                    }
                }
            }

            ExportRequest data = new ExportRequest(node, targetMode, clashMode, targetColName,
                copyIndex, copyDocValidatorInCall, false);
            transactionalData.add(data);

        }

        if (transactionalData.isEmpty())
            return true;

        // The source database and connection for every job come from the first request, so all
        // collections in toCopy are expected to share one source database.
        final DatabaseNode sourceDBnode =
            transactionalData.get(0).source.getDatabase();
        final Connection3 sourceConnection = sourceDBnode.getConnection();

        Optional<ProgressTask> parent = Optional.empty();

        // An existing parent is reused, otherwise it is resolved now, so several copy calls can
        // share one parent task.
        if (mainTask.isResolved()) {
            parent = mainTask.peek();
        } else {
            parent = mainTask.resolve();
        }

        TaskRunner progTasker = getTaskRunner();

        ProgressTask task = progTasker.newTask().parent(parent.orElse(null)).title("Copy Collections - ")
                .withOptions(TaskOption.PROGRESS_IN_TITLE, TaskOption.ADD_PROGRESS_AT_END)
                .withDescription(new StyledString("Source DB: ").append(sourceDBnode.getStyledLabel())
                        .append(" @ ").append(sourceConnection.getConfig().getName()),
                    new StyledString("Target DB: ").append(copyTo.getStyledLabel())
                            .append(" @ ").append(targetConnection.getConfig().getName()))
                .build();
        // A two-slot array lets the finish callbacks change the counter from inside lambdas; every
        // update runs through syncExec, so updates happen one at a time on the UI thread. With 3
        // requests the parent shows 1/3 and 2/3, and the third finish calls task.finish().
        int[] task_status = new int[2]; // [curr, max] tracking the progress
        task_status[0] = 0;
        task_status[1] = transactionalData.size();
        task.setProgress(task_status[0], task_status[1]);

        for (ExportRequest data : transactionalData) {
            Function<String, Void> onExportFinish = (id) -> {
                WidgetUtils.syncExec(() -> {
                    task_status[0]++;
                    if (task_status[0] >= task_status[1])
                        task.complete();
                    else
                        task.setProgress(task_status[0], task_status[1]);
                    // refresh the target database node
                    this.navigator.getConnectionTree().refreshDatabase(copyTo);
                });
                return null;
            };

            // A failed job also counts as finished, so the parent task still completes when some
            // copies fail.
            Consumer<Throwable> onExportException =
                (t) -> onExportFinish.apply(ThrowableMessages.format("", t));

            ProgressTask taskerrrrr =
                progTasker.newTask().parent(task)
                        .onSuccess(onExportFinish)
                        .onFailure(onExportException)
                        .title(data.source.getStyledLabel().append(" → ").append(data.targetName))
                        .withOptions(TaskOption.ADD_PROGRESS_AT_END)
                        .build();

            ConnectListener onDBsConnected = actionHandler.getCopyManager().copyCollection(
                sourceConnection,
                sourceDBnode.getName(), data.source.getName(),
                taskerrrrr,
                targetConnection,
                copyTo.getName(), data.targetName,
                data.clashMode,
                data.targetMode == TargetMode.REPLACE_TARGET,
                data.flagD, data.flagF);

            // The connect listener is attached to both the child and the parent task.
            taskerrrrr.addOperation(onDBsConnected);
            task.addOperation(onDBsConnected);
        }

        getTaskManager().addTask(task);
        navigator.showOperationsTab();
        return true;
    }

    /**
     * Picks the first name not used in the target or by earlier requests in this batch. For
     * "users" with "Copy_of_users" already present the result is "Copy(1)_of_users", then
     * "Copy(2)_of_users".
     */
    private String generateCopyName(List<ExportRequest> requests,
        List<String> targetCollections, CollectionNode source)
    {
        String candidateName = "";
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            if (i == 0) {
                candidateName = "Copy_of_" + source.getName();
            } else {
                candidateName = String.format("Copy(%d)_of_%s", i, source.getName());
            }
            boolean inDatabase = targetCollections.contains(candidateName);
            boolean inPreviousRequests = false;
            for (ExportRequest req : requests) {
                if (candidateName.equals(req.targetName)) {
                    inPreviousRequests = true;
                    break;
                }
            }

            if (!inDatabase && !inPreviousRequests) {
                break;
            }
        }

        return candidateName;
    }



    private static final String LAST_LANGUAGE_KEY = "lastSelectedLanguage";
    private ReportDispatcher notifier;

     private void copyViews(final List<ViewSource> list, final DatabaseNode targetDatabase, final LazyValue replyReceiver) {
        if (list == null) {
            return;
        }
        // normalize all names
        List<ViewCopyPair> src2trgNames = new ArrayList<>();
        Connection3 targetServer = targetDatabase.getConnection();
        for (final ViewSource view : list) {
            String newName = view.getName();
            // only if a name clash exist, we have to derive a new name
            if (targetDatabase.containsName(view.getName())) {
                // On a name clash the first candidate is "Copy_of_V", then "Copy(1)_of_V",
                // "Copy(2)_of_V" and so on. For a view "V" whose first two candidates are taken,
                // the result is "Copy(2)_of_V".
                for (int i = 0; i < Integer.MAX_VALUE; i++) {
                    if (i == 0) {
                        newName = "Copy_of_" + view.getName();
                    } else {
                        newName = String.format("Copy(%d)_of_%s", i, view.getName());
                    }
                    boolean clash = targetDatabase.containsName(newName);
                    
                    // check if name clash exists also between views to be copied
                    for (ViewCopyPair sd : src2trgNames) {
                        if (newName.equals(sd.targetName)) {
                            clash = true;
                            break;
                        }
                    }
                    if (!clash) {
                        break;
                    }
                }
            }
            src2trgNames.add(new ViewCopyPair(view, newName));
        }
        // An empty input list creates no task and refreshes nothing.
        if (src2trgNames.isEmpty()) {
            return;
        }
        // The task description names only the first view's database as the source. The other views
        // are copied as they are, without checking their database.
        DatabaseNode sourceDatabase = src2trgNames.get(0).sourceView.getDatabase();

        // prepare server copy task
        Connection3 sourceServer = sourceDatabase.getConnection();
        TaskRunner taskRunner = getTaskRunner();
        final ProgressTask copyTask = taskRunner.newTask()
            .parent((ProgressTask) (replyReceiver.isResolved() ? replyReceiver.peek() : replyReceiver.resolve()).orElse(null))
            .titlePrefix("Copy Views - ")
            .withOptions(TaskOption.PROGRESS_IN_TITLE)
            .withDescription(
                new StyledString("Source DB: ").append(sourceDatabase.getStyledLabel()).append(" @ ").append(sourceServer.getConfig().getName()),
                new StyledString("Target DB: ").append(targetDatabase.getStyledLabel()).append(" @ ").append(targetServer.getConfig().getName()))
            .build();
        // Holds {done, total} in an array so the callbacks below can update it. For 3 views it
        // starts at 0/3, and the third callback raises done to 3, which completes the parent task
        // instead of updating its progress.
        final int[] progress = new int[] {0, src2trgNames.size()};
        copyTask.setProgress(progress[0], progress[1]);
        for (ViewCopyPair sd : src2trgNames) {
            Function<String, Void> onExec = s -> {
                // The counter is changed and checked only inside the runnable handed to
                // WidgetUtils.asyncExec, never directly in the callback.
                WidgetUtils.asyncExec((Runnable) () -> {
                    progress[0]++;
                    // task completed
                    if (progress[0] >= progress[1]) {
                        copyTask.complete();
                    } else {
                        copyTask.setProgress(progress[0], progress[1]);
                    }

                    // refresh the target database in the tree
                    navigator.getConnectionTree().refreshDatabase(targetDatabase);
                });
                return null;
            };
            // A failed copy goes through the same path as a successful one, so it still counts
            // toward done and the parent task still completes. The formatted error text is passed
            // in but ignored.
            Consumer<Throwable> onError = t -> onExec.apply(ErrorMessages.format("", t));

            // add view copy subtask
            ProgressTask subCopytask = taskRunner.newTask().parent(copyTask)
                    .onSuccess(onExec)
                    .onFailure(onError)
                    .title(sd.sourceView.getStyledLabel().append(" → ").append(sd.targetName))
                    .withOptions(TaskOption.INDETERMINATE_PROGRESS, TaskOption.ADD_PROGRESS_AT_END).build();
            ConnectListener copyOp = actionHandler.getViewCopier().copyView(sd.sourceView.owner, subCopytask, targetServer, targetDatabase.getName(), sd.targetName);

            // link subtask and parent task
            subCopytask.addOperation(copyOp);
            copyTask.addOperation(copyOp);
        }
        getTaskManager().addTask(copyTask);
        
        // refresh views
        refreshViews();
    }
     
    void addView() {
        TreeItem[] selDbNode = navigator.getConnectionTree().getSelection();
        if ((selDbNode == null) || (selDbNode.length == 0)) {
            return;
        }
        DatabaseNode database;
        // Only the first selected item is used. The database comes from a database node, a views
        // folder or a collection. Any other node does nothing.
        Object obj = selDbNode[0].getData();
        if (obj instanceof DatabaseNode) {
            database = (DatabaseNode) obj;
        } else if (obj instanceof ViewsFolder) {
            database = ((ViewsFolder) obj).getDatabase();
        } else if (obj instanceof CollectionNode) {
            database = ((CollectionNode) obj).getDatabase();
        } else {
            return;
        }
        
        CollectionChooserDialog dlg = new CollectionChooserDialog(getShell(), database.getConnection(), database.getName(), "Add View", "Please enter the collection you want to create a view on:", false);
        if (dlg.open() != Window.OK) {
            return;
        }
        List<String> colls = dlg.getSelectedCollections();
        // A view is built on exactly one collection. Any other count silently cancels.
        if (colls.size() != 1) {
            return;
        }
        openCreateView(database.getConnection(), database.getName(), colls.get(0));
    }

    void createReport() {
        TreeItem[] selDbNode = navigator.getConnectionTree().getSelection();
        if ((selDbNode == null) || (selDbNode.length == 0)) {
            return;
        }
        DatabaseNode database;
        // Only a database node or a reports folder gives the target database. Other selections do
        // nothing.
        Object obj = selDbNode[0].getData();
        if (obj instanceof DatabaseNode) {
            database = (DatabaseNode) obj;
        } else if (obj instanceof ConnectionHost) {
            database = ((ConnectionHost) obj).getDatabase();
        } else {
            return;
        }

        NewReportDialog dlg = new NewReportDialog(getShell(), database.getConnection(), database.getName());
        if (dlg.open() != Window.OK) {
            return;
        }

        // All report settings come from the dialog, so it must have closed with OK.
        actionHandler.createReport(
                database, 
                dlg.getReportName(), 
                dlg.getCollectionName(), 
                dlg.getQuery(), 
                dlg.getProjection(), 
                dlg.getSort(), 
                dlg.getSkip(), 
                dlg.getLimit(), 
                dlg.getTemplate(), 
                dlg.getFormat(), 
                dlg.getSchedule());
    }
        
    public void refreshTree(Connection3 s, DatabaseNode db, DataSourceNode root, final String nodeName) {
        ConnectionTree t = navigator.getConnectionTree();
        // Does nothing while the window has no connection tree.
        if (t == null) {
            return;
        }
        t.refreshDatabase(db); 
    }
    
    public void reloadDatabase(Connection3 s, final String databaseName) {
        ConnectionTree t = navigator.getConnectionTree();
        // Does nothing while the window has no connection tree.
        if (t == null) {
            return;
        }
        t.reloadDatabase(s, databaseName);
    }

    void deleteCollection() {
        TreeItem[] selColNode = navigator.getConnectionTree().getSelection();
        if ((selColNode == null) || (selColNode.length == 0)) {
            return;
        }
        DatabaseNode database = null;
        // Only a database node or a collections folder gives the database. Read-only databases are
        // skipped without a message.
        Object obj = selColNode[0].getData();
        if (obj instanceof DatabaseNode) {
            database = (DatabaseNode) obj;
        } else if (obj instanceof CollectionsFolder) {
            database = ((CollectionsFolder) obj).getDatabase();
        }
        if ((database != null) && (!database.isReadOnly())) {
            actionHandler.deleteCollection(database);
        }
    }

    /** Add GridFS Bucket to the selected database or GridFS buckets folder. */
    void addBucket() {
        TreeItem[] sel = navigator.getConnectionTree().getSelection();
        Object obj = sel.length == 0 ? null : sel[0].getData();
        DatabaseNode database = obj instanceof DatabaseNode ? (DatabaseNode) obj
                : obj instanceof BucketsFolder ? ((DataSourceNode) obj).getDatabase() : null;
        if (database != null && !database.isReadOnly()) {
            actionHandler.addBucket(database);
        }
    }

    void deleteItem() {
        TreeItem[] selNode = navigator.getConnectionTree().getSelection();
        if ((selNode == null) || (selNode.length == 0)) {
            return;
        }
        Object obj = selNode[0].getData();
        // Only server nodes are deleted here. Other node types are ignored.
        if (obj instanceof ConnectionNode) {
            ConnectionNode srv = (ConnectionNode) obj;
            actionHandler.deleteServer(srv);
        }
    }

    void deleteSelectedNodes() {
        List<DataSourceNode> selNodeList = navigator.getConnectionTree().getSelectedItems();
        // An empty or invalid selection leaves everything untouched.
        if (selNodeList.isEmpty() || ConnectionTree.containsActiveIndex(selNodeList)) {
            return;
        }
        actionHandler.deleteNodes(selNodeList);
    }

    void setLogIndexHidden(final boolean doHide) {
        List<DataSourceNode> selNodeList = navigator.getConnectionTree().getSelectedItems();
        if (selNodeList.isEmpty() || ConnectionTree.containsActiveIndex(selNodeList)) {
            return;
        }
        // Usage is logged only for a valid selection, and before the indexes are changed.
        if (doHide) {
            ActivityLogger.INSTANCE.logIndexHide();
        } else {
            ActivityLogger.INSTANCE.logIndexUnHide();
        }
        actionHandler.setIndexesHidden(selNodeList, doHide);
    }
    
    void reloadSelection() {
        CollectionContext t = getDocsPanel(tabHost);
        if ((t != null) && (!busy)) {
            t.getServer();
            t.getDatabaseName();
            t.getCollectionName();
        } else {
            TreeItem[] selNodes = navigator.getConnectionTree().getSelection();
            if ((selNodes != null) && (selNodes.length != 0)) {
                Object obj = selNodes[0].getData();
                // Only server, database and collection nodes are reloaded with their own server.
                // Every other case falls through to a reload with no server and no node.
                if ((obj instanceof ConnectionNode)
                        || (obj instanceof DatabaseNode)
                        || (obj instanceof CollectionNode)) {
                    DataSourceNode treeNode = (DataSourceNode) obj;
                    openCompareAndSync(treeNode.getConnection(), treeNode, tabHost.getFocusedFolder());
                    return;
                }
            }
        }
        // nothing reloadable is selected
        openCompareAndSync((Connection3) null, (DataSourceNode) null, tabHost.getFocusedFolder());
    }

    /**
     * Blank names, and names containing '<' or '>', count as invalid. For example "a<b" and "  "
     * are invalid and "orders" is valid.
     */
    private boolean isInvalidName(final String name) {
        if (StringUtils.isBlank(name)) {
            return true;
        }
        if (name.contains("<") || name.contains(">")) {
            return true;
        }
        return false;
    }

    void openSolriNia() {
        if (!FeatureGate.isAvailable(parentShell, Feature.SCHEMA_EXPLORER)) {
            return;
        }
        DataSourceNode extObj = null;
        ReportSource connDef = null;

        CollectionContext t = getDocsPanel(tabHost);
        // The active tab is used only when it is a collection tab, the window isn't busy, the
        // collection name is valid and a server is set. Otherwise the first selected tree item
        // decides.
        if ((t == null) || (busy) || (isInvalidName(t.getCollectionName())) || (t.getServer() == null)) {
            // use the selection in the connection tree
            ConnectionTree treeNav = navigator.getConnectionTree();
            TreeItem[] selNodes = treeNav.getSelection();
            if ((selNodes == null) || (selNodes.length == 0)) {
                MessageDialogs.showWarning(treeNav.getTree().getShell(), "Schema Explorer", "Please select a collection or view in the connection tree in the left-hand pane.");
                treeNav.getTree().setFocus();
                return;
            }
            Object obj = selNodes[0].getData();
            // Only collections and views can be analysed. Any other selected node gives the same
            // warning as an empty selection.
            if ((obj instanceof CollectionNode)
                    || (obj instanceof ViewSource)) {
                extObj = (DataSourceNode) obj;
                if (extObj instanceof ViewSource) {
                    connDef = ReportSource.forView(extObj.getConnection(), true, extObj.getDatabaseName(), extObj.getName());
                } else {
                    connDef = ReportSource.forCollection(extObj.getConnection(), true, extObj.getDatabaseName(), extObj.getName());
                }
            } else {
                MessageDialogs.showWarning(treeNav.getTree().getShell(), "Schema Explorer", "Please select a collection or view in the connection tree in the left-hand pane.");
                treeNav.getTree().setFocus();
                return;
            }
        } else {
            connDef = ReportSource.forCollection(t.getServer(), true, t.getDatabaseName(), t.getCollectionName());
            // Query and projection are carried over only from tabs that have them, so the schema
            // reflects the filtered documents.
            if (t instanceof QueryContext) {
                connDef.setQuery(((QueryContext) t).getQuery());
                connDef.setProjection(((QueryContext) t).getProjection());
            }
        }
        
        final DataSourceNode root = extObj;
        StyledString name = new StyledString("Schema: ");
        // A tab opened from the tree is titled with the fully qualified name. One opened from the
        // active tab is titled with the collection name alone.
        if (root != null) {
            name.append(Connection3.createNamespace(root.getConnection(), root.getDatabaseName(), connDef.getCollectionName()).getFullName());
        } else {
            name.append(connDef.getCollectionName());
        }
        openSolriNia(name, connDef).setFocus();
    }

    // makes sure the views or collections of the report's database are loaded before the report is opened
    private void loadAndOpenReport(final Report report, final String name, final TabManager actionTabFolder) {
        ReportSource analysis = report.getSource();
        final Connection3 s = analysis.getServer().get();
        if (analysis.isView()) {
            // A non-null result opens the report at once. Otherwise the callback opens it later on
            // the display thread, whatever throwable it receives, so a failed load still tries to
            // open and then reports the missing view or collection.
            if (s.loadCollections(analysis.getDatabaseName(), false, (final Throwable ex) -> {
                Display.getDefault().asyncExec(() -> {
                    openReport(report, name, actionTabFolder);
                });
            }) != null) {
                openReport(report, name, actionTabFolder);
            }
        } else {
            // Same rule as for views, but collections are loaded and checked.
            if (s.loadCollections(analysis.getDatabaseName(), true, (final Throwable ex) -> {
                Display.getDefault().asyncExec(() -> {
                    openReport(report, name, actionTabFolder);
                });
            }) != null) {
                openReport(report, name, actionTabFolder);
            }
        }
    }
    
    private void openReport(final Report report, final String name, final TabManager actionTabFolder) {
        if (!FeatureGate.isAvailable(getShell(), Feature.COLLECTION_TAB)) {
            return;
        }

        ReportSource analysis = report.getSource();
        final Connection3 s = analysis.getServer().get();
        if (analysis.isView()) {
            // Views are matched by exact name. If none matches, an error is shown and no tab is
            // opened.
            final ViewInfo view = s.getViews(analysis.getDatabaseName()).stream().filter(x -> Objects.equals(x.name, analysis.getCollectionName())).findFirst().orElse(null);
            if (view == null) {
                MessageDialogs.showError(getShell(), "View could not be found." , "The view '" + analysis.getDatabaseName() + "." + analysis.getCollectionName() + "' on which this report is based, does no longer exist.");
                return;
            }
            
            final ViewTab wp = openViewTab(actionTabFolder, report.getDatabaseName(), view, analysis.getServer().get());
            wp.setServerName(report.getDatabaseName());
            wp.setKeyName(report.getCollectionName());
            wp.setTitle(name);
            // A Document query is shown as JSON, any other non-null query as its toString(), and a
            // missing query as the empty filter "{}".
            if (report.getQuery() instanceof Document) {
                wp.setQueryText(DocumentFormatter.toJson((Document) report.getQuery()));
            } else if (report.getQuery() != null) {
                wp.setQueryText(report.getQuery().toString());
            } else {
                wp.setQueryText("{}");
            }
            // Runs the first page (offset 0) with the connection's page size, or the default page
            // size when there is no connection.
            if (s != null) {
                wp.runQuery(s.getConfig().getPageSize(), 0, false);
            } else {
                wp.runQuery(AppSettings.getInstance().getPageSize(), 0, false);
            }
        } else {
            List<String> allCollections = s.getCollectionNames(analysis.getDatabaseName(), true);
            // The collection must still exist on the server by exact name. If it doesn't, only an
            // error is shown.
            if (allCollections.stream().filter(cn -> Objects.equals(cn, analysis.getCollectionName())).findFirst().isPresent()) {
                final CollectionTab wp = openCollectionTabIn(actionTabFolder, report.getDatabaseName(), report.getCollectionName(), analysis.getServer().get());
                wp.setServerName(report.getDatabaseName());
                wp.setKeyName(report.getCollectionName());
                wp.setTitle(name);
                if (report.getQuery() instanceof Document) {
                    wp.setQueryText(DocumentFormatter.toJson((Document) report.getQuery()));
                } else if (report.getQuery() != null) {
                    wp.setQueryText(report.getQuery().toString());
                } else {
                    wp.setQueryText("{}");
                }
                if (s != null) {
                    wp.runQuery(s.getConfig().getPageSize(), 0, false);
                } else {
                    wp.runQuery(AppSettings.getInstance().getPageSize(), 0, false);
                }
            } else {
                MessageDialogs.showError(getShell(), "Collection could not be found." , "The collection '" + analysis.getDatabaseName() + "." + analysis.getCollectionName() + "' on which this report is based, does no longer exist.");
            }
        }
    }
    
    Renderer getRenderer(final TabManager part) {
        return part.getContentOfType(Renderer.class);
    }

    Formatter getFormatter(final TabManager part) {
        return part.getContentOfType(Formatter.class);
    }

    FilterEditor getFilterEditor(final TabManager part) {
        return part.getContentOfType(FilterEditor.class);
    }

    ChartEditor getChartEditor(final TabManager part) {
        return part.getContentOfType(ChartEditor.class);
    }

    CollectionTab2 getQueryPanel(final TabManager part) {
        return part.getContentOfType(CollectionTab2.class);
    }

    ViewTab getReportTemplate(final TabManager part) {
        return part.getContentOfType(ViewTab.class);
    }

    TabSupport getTabSupport(final TabManager part) {
        return part.getContentOfType(TabSupport.class);
    }

    DocsViewPanel getPreviewPanel(final TabManager part) {
        return part.getContentOfType(DocsViewPanel.class);
    }

    DocsResultsView getCollectionLister(final TabManager part) {
        return part.getContentOfType(DocsResultsView.class);
    }

    AggregationComposite getRecordView(final TabManager part) {
        return part.getContentOfType(AggregationComposite.class);
    }

    StatsView getStatsView(final TabManager part) {
        return part.getContentOfType(StatsView.class);
    }

    ExportWriter getExportWriter(final TabManager part) {
        return part.getContentOfType(ExportWriter.class);
    }

    CsvImporter getCsvImporter(final TabManager part) {
        return part.getContentOfType(CsvImporter.class);
    }

    SqlImportTab getJsonExporter(final TabManager part) {
        return part.getContentOfType(SqlImportTab.class);
    }

    XmlExporter getXmlExporter(final TabManager part) {
        return part.getContentOfType(XmlExporter.class);
    }

    ExcelExporter getExcelExporter(final TabManager part) {
        return part.getContentOfType(ExcelExporter.class);
    }

    CollectionImportTab getPdfExporter(final TabManager part) {
        return part.getContentOfType(CollectionImportTab.class);
    }

    ExportTab getBackupExporter(final TabManager part) {
        return part.getContentOfType(ExportTab.class);
    }

    QueryBuilderPanel getSearchPanel(final TabManager part) {
        return part.getContentOfType(QueryBuilderPanel.class);
    }

    SqlTabPanel getFilterPanel(final TabManager part) {
        return part.getContentOfType(SqlTabPanel.class);
    }

    IndexManagerView getSortPanel(final TabManager part) {
        return part.getContentOfType(IndexManagerView.class);
    }

    DashboardPanel getDashboardPanel(final TabManager part) {
        return part.getContentOfType(DashboardPanel.class);
    }

    SchemaPanel getSchemaPanel(final TabManager part) {
        return part.getContentOfType(SchemaPanel.class);
    }

    AnalysisTab getExplainPanel(final TabManager part) {
        return part.getContentOfType(AnalysisTab.class);
    }

    IndexPanel getIndexPanel(final TabManager part) {
        return part.getContentOfType(IndexPanel.class);
    }

    AggregationPanel getAggregationPanel(final TabManager part) {
        return part.getContentOfType(AggregationPanel.class);
    }

    ScriptPanel getScriptPanel(final TabManager part) {
        return part.getContentOfType(ScriptPanel.class);
    }

    DataMaskingTab getMaskingPanel(final TabManager part) {
        return part.getContentOfType(DataMaskingTab.class);
    }

    MigrationToSqlTab getTransformPanel(final TabManager part) {
        return part.getContentOfType(MigrationToSqlTab.class);
    }

    ValidatorPanel getValidatorPanel(final TabManager part) {
        return part.getContentOfType(ValidatorPanel.class);
    }

    CollectionContext getDocsPanel(final TabManager part) {
        return part.getContentOfType(CollectionContext.class);
    }

    WelcomeTabBase getProfilePanel(final TabManager part) {
        return part.getContentOfType(WelcomeTabBase.class);
    }

    IntelliShellScriptTab getSyncPanel(final TabManager part) {
        return part.getContentOfType(IntelliShellScriptTab.class);
    }

    LogPanel getLogPanel(final TabManager part) {
        return part.getContentOfType(LogPanel.class);
    }

    OutlinePanel getOutlinePanel(final TabManager part) {
        return part.getContentOfType(OutlinePanel.class);
    }

    TutorialTab getHelpPanel(final TabManager part) {
        return part.getContentOfType(TutorialTab.class);
    }

    protected DocsProvider findDocsProvider(final TabManager part) {
        final CollectionTab2 query = getQueryPanel(part);
        final DocsViewPanel preview = getPreviewPanel(part);
        final DocsResultsView collection = getCollectionLister(part);
        final AggregationComposite aggregate = getRecordView(part);
        final SqlTabPanel filter = getFilterPanel(part);
        final QueryBuilderPanel builder = getSearchPanel(part);
        final ChartEditor chart = getChartEditor(part);
        DocsProvider caResultsPanel = null;
        // The query panel is chosen only while it shows results. Otherwise the first panel found,
        // in this order, supplies the results. The result is null when the tab holds none of them.
        if ((query != null) && query.isShowingResults()) {
            caResultsPanel = query;
        } else if (preview != null) {
            caResultsPanel = preview;
        } else if (collection != null) {
            caResultsPanel = collection;
        } else if (aggregate != null) {
            caResultsPanel = aggregate.getResultsPanel();
        } else if (filter != null) {
            caResultsPanel = filter.getResultsPanel();
        } else if (chart != null) {
            caResultsPanel = chart.getResultsPanel();
        } else if (builder != null) {
            caResultsPanel = builder.getResultsPanel();
        }
        return caResultsPanel;
    }

    public ConnectionTree getConnectionTree() {
        return navigator.getConnectionTree();
    }

    public TaskRunner getTaskRunner() {
        return taskRunner;
    }

    public TaskManager getTaskManager() {
        return taskManager;
    }

    public void refreshViews() {
        navigator.showOperationsTab();
    }

    public void reloadLayout() {
        navigator.layout(true, true);
    }

    public Optional getCurrentSession() {
        return navigator.getSelectedOperation();
    }

    public String getLastSelectedLanguage() {
        // The language is read from the "CodeGeneration" preference node.
        return SettingsRegistry.getInstance().node("CodeGeneration").get(LAST_LANGUAGE_KEY);
    }

    public void setReportDispatcher(ReportDispatcher notifier) {
        this.notifier = notifier;
        // Reports opened through the dispatcher first load their database's views or collections,
        // so the name checks in openReport run against loaded data.
        notifier.setReportOpener((Report r, String c, TabManager p) -> {
            loadAndOpenReport(r, c, p);
        });
    }
    
    public ReportDispatcher getReportDispatcher() {
        return notifier;
    }

    public void setActionHandler(AppController actionHandler) {
        this.actionHandler = actionHandler;
    }
    
    public void setTreeInput(List allServers) {
        navigator.getConnectionTree().getTreeViewer().setInput(allServers);
    }
    
    public void setTabsEnabled(final boolean isEnabled) {
        // Only the connection tree's enabled state changes here.
        ConnectionTree tree = navigator.getConnectionTree();
        tree.getTree().setEnabled(isEnabled);
    }
    
    private void openCsvImport(Connection3 s, String name, String delimChar, DockTabFolder folder) {
        TabManager tf = folder.getOwner();
        // The tab is selected before its importer control is created, and the view state is
        // applied once the control is in place.
        DTabItem tiCsv = tf.addTab(folder, false);
        tiCsv.setShowClose(true);
        tiCsv.setText("CSV Import");
        tf.selectTab(tiCsv);
        tiCsv.setControl(CsvImporter.create(folder, tiCsv, null, s, name, delimChar));
        applyViewState(getShell());
    }


	private boolean preferTreeSelection;

	/**
	 * Appends a closable tab to the currently focused folder, puts the given content in it and
	 * selects it.
	 */
	private DTabItem addTab(String tabName, TabContent tabControl) {
		DockTabFolder folder = tabHost.getFocusedFolder();
		DTabItem tab = tabHost.addTabAtEnd(folder);

		tab.setShowClose(true);
		tab.setText(tabName);

		tab.setControl(tabControl);

		tabHost.selectTab(tab);

		return tab;
	}

	/**
	 * The tab is added unselected and handed to IndexPropertiesTab.create, which receives the tab itself,
	 * so no setControl call is made here.
	 */
	private IndexPropertiesTab openDetailTab(String kind, Connection3 connection, String databaseName, String collectionName, String id) {
		DockTabFolder folder = tabHost.getFocusedFolder();

		DTabItem tab = tabHost.addTab(folder, false);
		IndexPropertiesTab tabControl = IndexPropertiesTab.create(folder, this, connection, databaseName, collectionName, id, tab);

		tab.setShowClose(true);
		tab.setText(kind);

		tabHost.selectTab(tab);
		return tabControl;
	}

	private void openCollectionImportTab(Connection3 connection, String databaseName, String collectionName, DockTabFolder folder) {

        TabManager owner = folder.getOwner();
        DTabItem tab = owner.addTab(folder, false);

        tab.setShowClose(true);
        tab.setText("Collection Import");
        owner.selectTab(tab);

        CollectionImportTab control = CollectionImportTab.create(folder, tab, connection, databaseName, collectionName);
        tab.setControl(control);
        applyViewState(getShell());
	}

	public TransferTab openTransferTab(Connection3 connection, String databaseName, String collectionName, DockTabFolder folder) {
		TransferTab control;
        TabManager owner = folder.getOwner();
        DTabItem tab = owner.addTab(folder, -1, false);
        tab.setShowClose(true);
        owner.selectTab(tab);
        control = TransferTab.create(folder, tab, connection, databaseName, collectionName);
        tab.setControl(control);
        applyViewState(getShell());

        return control;
    }

    /**
     * Passes -1 as the position, the same index openTransferTab uses.
     */
    public ResultTab openResultTab(ScheduledTask job, DockTabFolder folder) {
        return openResultTabAt(-1, job, folder);
    }

    public ResultTab openResultTabAt(int index, ScheduledTask job, DockTabFolder folder) {
        TabManager owner = folder.getOwner();
        DTabItem tab = owner.addTab(folder, index, false);
        tab.setShowClose(true);
        owner.selectTab(tab);
        // A reschema task has no single connection; its result is its run history.
        ResultTab control = ResultTab.create(folder, 
            tab, null, job, TaskRunHistory.INSTANCE.getRuns(job.getId()));
        tab.setControl(control);
        
        applyViewState(getShell());
        return control;
    }

    public void exportRows(List selectedNodes, ExportFormat format, String formatConfig) {
        exportRowsTo(selectedNodes, format, formatConfig, tabHost.getFocusedFolder());
	}

    /**
     * Nothing is opened once the shell is disposed. For MONGODUMP every selected node must resolve
     * to a connection first; one unresolved node cancels the whole export.
     */
    public void exportRowsTo(List selectedNodes, ExportFormat format, String formatConfig, DockTabFolder folder) {
		if (getShell().isDisposed()) return;
		if (ExportFormat.MONGODUMP.equals(format)) {
			if (anyConnectionMissing(selectedNodes)) {
				return;
			}
		}
		// This is logged before the owner check, so an export that opens no tab because the owner
		// is gone still gets logged.
		ActivityLogger.INSTANCE.logOpenExportTab(selectedNodes, format, formatConfig);
		DockTabFolder papa = folder;

		TabManager owner = papa.getOwner();
		if (owner == null || owner.isDisposed()) {
            return;
        }
        DTabItem tab = owner.addTabAtEnd(papa);
		tab.setShowClose(true);

        ExportTab tabControl = ExportTab.create(papa, tab);
        // Units are added before the tab is given its control and selected.
        tabControl.addUnits(selectedNodes, format);

		tab.setText("Export");
		tab.setControl(tabControl);
		owner.selectTab(tab);
		applyLimitedState(getShell());
	}

	/**
	 * Each node must be a ConnectedScriptSource, or the cast fails. The resolve future is waited
	 * on with get(), one node after another, and the loop stops at the first node whose connection
	 * resolves to null.
	 */
	private boolean anyConnectionMissing(List selectedNodes) {
		boolean anyMissing = false;
		for (ScriptSource csnCandidate : (List<ScriptSource>) selectedNodes) {
			ConnectedScriptSource csn = (ConnectedScriptSource) csnCandidate;
			Connection3 missing = new ConnectionResolver(
				AppSettings.getInstance()).resolve(
						getShell(), csn.getConfig()).join();
			if (missing == null) {
				anyMissing = true;
				break;
			}
		} 
		return anyMissing;
	}

    public void openJsonImportTab(Connection3 connection, String databaseName, String collectionName, DockTabFolder folder) {
        TabManager owner = folder.getOwner();
        DTabItem tab = owner.addTab(folder, false);

        tab.setShowClose(true);

        JsonImportTab tabControl = JsonImportTab.create(folder, tab, connection, databaseName, collectionName);

        tab.setText("JSON Import");
        tab.setControl(tabControl);
        owner.selectTab(tab);
        applyViewState(getShell());
    }

    /**
     * Returns false, with no tab created, when the SQL_IMPORT feature check fails. The same
     * pattern applies to the other feature-gated openers.
     */
    private boolean openSqlImportTab(Connection3 connection, String databaseName, String collectionName, DockTabFolder folder) {
		if (!AppInfo.checkFeature(parentShell, Feature.SQL_IMPORT)) {
			return false;
		}

        ActivityLogger.INSTANCE.logOpenedSqlImportTab();
        TabManager owner = folder.getOwner();
        DTabItem tab = owner.addTab(folder, false);

        tab.setShowClose(true);
        tab.setControl(SqlImportTab.create(folder, tab, connection, databaseName, collectionName));
        
		owner.selectTab(tab);
		applyViewState(getShell());
		return true;
	}

	private boolean openReschemaTab(Connection3 connection, String databaseName, String collectionName, DockTabFolder folder) {
		if (!AppInfo.checkFeature(parentShell, Feature.RESCHEMA)) {
			return false;
		}

		TabManager owner = folder.getOwner();
		DTabItem tab = owner.addTab(folder, false);

		tab.setShowClose(true);
		tab.setText("Reschema");

		ReschemaTab reschemaTab = ReschemaTab.create(folder, tab);
        tab.setControl(reschemaTab);
		owner.selectTab(tab);

		// A unit is offered only for a real collection: connection present, non-empty database and
		// collection names, and no "system." prefix.
		if (null != connection && !Strings.isNullOrEmpty(databaseName) && !Strings.isNullOrEmpty(collectionName) && !collectionName.startsWith("system.")) {
			UnitInputModel model = new UnitInputModel("Add new reschema unit", false, true, true, new UnitNameValidator());
			PageDialog d = new PageDialog(getShell(), model);
			// The unit is added only when the dialog returns 0. Any other result leaves the
			// Reschema tab open and empty.
			if (d.open() == 0) {
				ReschemaSource source = new ReschemaSource(connection.getConfig().getId(), databaseName, collectionName);
				reschemaTab.addUnit(model.getValue(), source);
			}
		}
		return true;
	}

	/**
	 * A null or empty source list still opens an empty script tab. The open is logged even when
	 * the owner turns out to be disposed.
	 */
	public boolean openIntelliShellScriptTab(List scriptSources, DockTabFolder folder) {
		ActivityLogger.INSTANCE.logIntelliShellScriptTabOpened();
		TabManager owner = folder.getOwner();
		if (owner == null || owner.isDisposed()) {
			return false;
		}

		DTabItem tab = owner.addTab(folder, false);

		tab.setShowClose(true);
		tab.setText("IntelliShell Script");
		IntelliShellScriptTab tabControl = IntelliShellScriptTab.create(folder, tab);

		if (CollectionUtils.isNotEmpty(scriptSources)) {
			for (ScriptSource scriptSource : (List<ScriptSource>) scriptSources) {
				tabControl.addUnit(scriptSource);
			}
		}

		tab.setControl(tabControl);
		owner.selectTab(tab);

		return true;
	}

	private boolean openMigrationFromSqlTab(UUID uuid, String sqlText, DockTabFolder folder) {
		if (!AppInfo.checkFeature(parentShell, Feature.SQL_MIGRATION)) {
			return false;
        }
        
        ActivityLogger.INSTANCE.logOpenedMigrationFromSqlTab();
		TabManager owner = folder.getOwner();
		DTabItem tab = owner.addTab(folder, false);

		tab.setShowClose(true);
		tab.setText("Migration From SQL");

		MigrationFromSqlTab tabControl = MigrationFromSqlTab.create(folder, tab, uuid, sqlText);

		tab.setControl(tabControl);
        owner.selectTab(tab);
        applyNoDataFilter(getShell());
		return true;
	}

	private boolean openMigrationToSqlTab(Connection3 connection, List collectionSources, DockTabFolder folder) {
		if (!AppInfo.checkFeature(parentShell, Feature.SQL_MIGRATION)) {
			return false;
		}

        ActivityLogger.INSTANCE.logOpenedMigrationToSqlTab();

		TabManager owner = folder.getOwner();
		DTabItem tab = owner.addTab(folder, false);

		tab.setShowClose(true);
        tab.setText("Migration To SQL");

        MigrationToSqlTab tabControl = MigrationToSqlTab.createForConnection(folder, tab, connection, collectionSources);
		tab.setControl(tabControl);
        owner.selectTab(tab);
        // The reload is deferred until the tab has its control and is selected, instead of running
        // while the tab is being built.
        WidgetUtils.runIfAlive(tabControl, (Runnable) () -> tabControl.reload());
        applyNoDataFilter(getShell());
        
        return true;
	}

    /**
     * Returns null when the license manager returns no future. Otherwise the returned future fails
     * with a NullPointerException when the session arrives as null, so callers of the result never
     * receive a null session.
     */
    ListenableFuture connectAsync(ConnectionSettings connectSrc) {

        ProductLicense licenseManager = ProductLicense.getInstance();
        ConnectDialogFactory dialogFactory = new ConnectDialogFactory(getShell());
        dialogFactory.setListener((ConnectionListener) licenseManager::onConnectionEvent);
        dialogFactory.setSettings(connectSrc);

        ListenableFuture < JdbcSession > fConn = licenseManager.connect(connectSrc, ConnectionSource.CONNECT, dialogFactory);
        if (fConn == null) {
            return null;
        }
        SettableFuture < JdbcSession > result = SettableFuture.create();
        FutureUtils.addCallback(fConn, (Consumer<JdbcSession>) connection -> {
            if (connection != null) {
                result.set(connection);
            } else {
                result.setException(new NullPointerException("Connection is null"));
            }
        }, (Consumer<Throwable>) ex -> result.setException(ex));

        return result;
    }

    /**
     * onError is called with null, not an exception, when the UUID is null or matches no stored
     * settings.
     */
    public void openSqlConnection(UUID uuid, Consumer onSuccess, Consumer onError) {
        if (uuid == null) {
            Logger.warn("Tried to open SQL Connection with null UUID.");
            onError.accept(null);
            return;
        }
        ConnectionSettings connectSrc = (ConnectionSettings) ProductLicense.getInstance().findConnection(uuid);
        if (connectSrc == null) {
            Logger.warn("Tried to open SQL connection with an unknown UUID.");
            onError.accept(null);
            return;
        }

        FutureUtils.addCallback(connectAsync(connectSrc), onSuccess, onError);
    }

    public CollectionTab openCollectionTab(String databaseName, String collectionName, Connection3 connection) {
		if (!AppInfo.checkFeature(getShell(), Feature.COLLECTION_TAB)) {
			return null;
		}

        return openCollectionTabIn(tabHost, databaseName, collectionName, connection);
    }

    private CollectionTab openCollectionTabIn(TabManager host, String databaseName, String collectionName, Connection3 connection) {
        DockTabFolder papa = host.getFocusedFolder();

        DTabItem tab = host.addTabAtEnd(papa);
        tab.setShowClose(true);

        CollectionTab tabControl = CollectionTab.create(papa, this, connection,
            tab, databaseName, collectionName);
        host.selectTab(tab);

        return tabControl;
    }

    public ViewTab openViewTab(TabManager host, String viewName, ViewInfo progressPanel, Connection3 connection) {
        DockTabFolder papa = host.getFocusedFolder();

        DTabItem tab = host.addTabAtEnd(papa);
        tab.setShowClose(true);

        ViewTab tabControl = ViewTab.create(papa, this, connection,
            tab, viewName, progressPanel);
        host.selectTab(tab);

        return tabControl;
    }

    public OutputPanel getSidebar() {
        return notificationArea;
    }

    public void openMapReduceInFocusedFolder() {
        openMapReduce(tabHost.getFocusedFolder());
    }

    public void openMapReduce(DockTabFolder folder) {
        TabManager owner = folder.getOwner();
        if (owner == null || owner.isDisposed()) {
            return;
        }
        // The connection tree handles the request when it has focus, when tree selection is
        // preferred, when no editor is active, or when the editor's database or collection name is
        // restricted.
        ConnectionBoundEditor editor = owner.getContentOfType(ConnectionBoundEditor.class);
        ConnectionTree connectionTree = navigator.getConnectionTree();
        // falls back to the connection tree when no suitable tab is active
        if (connectionTree.hasFocus() || preferTreeSelection || editor == null
                || isInvalidName(editor.getDatabaseName()) || isInvalidName(editor.getDefaultCollectionName())) {
            connectionTree.openMapReduce();
            return;
        }
        // Editors that are not collection tabs open Map-Reduce with no query, sort or limit.
        if (!(editor instanceof CollectionTabBase)) {
            openMapReduceTab(folder, editor.getConnection(), editor.getDatabaseName(), editor.getDefaultCollectionName(), null, null, null);
            return;
        }
        if (editor instanceof ViewTab) {
            MessageDialogs.showInfo(getShell(), "Map-Reduce Tab", "Views do not support Map-Reduce operations");
            return;
        }
        CollectionTabBase collectionTab = (CollectionTabBase) editor;
        // The limit is passed as text; a limit of 50 becomes "50".
        openMapReduceTab(folder, editor.getConnection(), editor.getDatabaseName(), editor.getDefaultCollectionName(),
                collectionTab.getQueryBase(), collectionTab.getSort(), "" + collectionTab.getLimit());
    }

    public MapReduceTab openMapReduceTab(DockTabFolder folder, Connection3 connection, String databaseName, String collectionName, String query, String sort, String limit) {
        if (!AppInfo.checkFeature(getShell(), Feature.MAP_REDUCE)) {
            return null;
        }

        ActivityLogger.INSTANCE.logOpenedMapReduceScreen();
        TabManager owner = folder.getOwner();
        DTabItem tab = owner.addTabAtEnd(folder);
        MapReduceTab tabControl = MapReduceTab.create(folder, this, connection, databaseName, collectionName, query, sort, limit, tab);

        owner.selectTab(tab);
        return tabControl;
    }

    public void openSearchInFocusedFolder() {
        openSearch(tabHost.getFocusedFolder());
    }

    public void openSearch(DockTabFolder port) {
        navigator.getConnectionTree().openSearchIn(port);
    }

	void openSearchTab(DockTabFolder folder, Connection3 connection, String databaseName, String collectionName) {
		if (!AppInfo.checkFeature(getShell(), Feature.VALUE_SEARCH)) {
			return;
		}
		TabManager owner = folder.getOwner();
		if (owner == null || owner.isDisposed()) {
			return;
        }
        // A confirmation is asked for unless the connection skips it. Declining opens nothing and
        // logs nothing.
        if (!connection.hasServerVersion() && !confirmServerVersion(folder.getOwner().getShell(), connection, "Search Screen")) {
            return;
        }
        ActivityLogger.INSTANCE.logOpenedSearchTab();
        openValueSearchTab(folder, databaseName, collectionName, connection);
	}

	/**
	 * Only the first selected tree item is used. An empty selection returns null.
	 */
	public ItemPanel openSelectedStoredFunctions() {
		TreeItem[] selection = navigator.getConnectionTree().getSelection();
		if (selection == null || selection.length == 0) return null;

		Object activeNode = selection[0].getData();
		return openStoredFunctions(activeNode);
	}

	/**
	 * Database, folder, collection, group and function nodes all resolve to their database. Any
	 * other node, or null, opens nothing and returns null.
	 */
	public ItemPanel openStoredFunctions(Object selectedNode) {
		DatabaseNode database = null;

		if (selectedNode == null) return null;

		else if (selectedNode instanceof DatabaseNode) {
			database = (DatabaseNode) selectedNode;
		} else if (selectedNode instanceof ConnectionHost) {
			database = ((ConnectionHost)selectedNode).getDatabase();
		} else if (selectedNode instanceof CollectionNode) {
			database = ((CollectionNode)selectedNode).getDatabase();
		} else if (selectedNode instanceof GroupNode) {
			database = ((GroupNode)selectedNode).getDatabase();
		} else if (selectedNode instanceof FunctionItem) {
			database = ((FunctionItem)selectedNode).getDatabase();
		} else {
			return null;
		}
		ActivityLogger.INSTANCE.logOpenedStoredJsManager();
		Connection3 connection = database.getConnectionNode().getConnection();
		DockTabFolder folder = tabHost.getFocusedFolder();
		DTabItem tab = tabHost.addTabAtEnd(folder);
        tab.setShowClose(true);
        tab.setText("Stored Functions: " + database.getName());

		ItemPanel tabControl = ItemPanel.create(folder, this, connection, database.getName());
		tab.setControl(tabControl);
		tabHost.selectTab(tab);
		return tabControl;
    }

    BucketTab openBucketTab(String databaseName, String collectionName, Connection3 connection) {
        DockTabFolder papa = tabHost.getFocusedFolder();
        DTabItem tab = tabHost.addTabAtEnd(papa);
        tab.setShowClose(true);
        // The key ties the tab to connection, database, collection and the BUCKET kind.
        tab.setData("key", Connection3.createKey(connection, databaseName, collectionName, ObjectKind.BUCKET));

        BucketTab tabControl = BucketTab.create(papa, this, connection, databaseName, collectionName, tab);
        tabHost.selectTab(tab);
        return tabControl;
    }

    /**
     * Refreshes every open CollectionTab2, in every tab manager, that shows this collection on a
     * connection with an equal config. The metadata cache entry for the collection is then
     * invalidated. Nothing happens without a connection or database.
     */
    public void refreshItem(CollectionNode collection) {
        Connection3 connection = collection.getConnection();
        if (connection == null) {
            return;
        }
        DatabaseNode database = collection.getDatabase();
        if (database == null) {
            return;
        }

        // Tab managers of every window are checked, not just this one's.
        Collection<TabManager> allFolders = TabManager.getAllManagers();
        for (TabManager folder : allFolders) {
            if (folder == null || folder.isDisposed()) {
                continue;
            }
            DTabItem[] allTabs = folder.getAllTabs();
            for (DTabItem tab : allTabs) {
                TabContent contents = tab.getTabControl();
                if (!(contents instanceof CollectionTab2)) {
                    continue;
                }
                CollectionTab2 ctab = (CollectionTab2) contents;
                if (ctab.getConnection() == null) {
                    continue;
                }
                if (!connection.getConfig().equals(ctab.getConnection().getConfig())) {
                    continue;
                }
                if (!database.getName().equals(ctab.getDatabaseName())) {
                    continue;
                }
                if (!collection.getName().equals(ctab.getDefaultCollectionName())) {
                    continue;
                }
                ctab.refresh();
            }
        }

        connection.invalidate(database.getName(), collection.getName());
    }

    /**
     * Removes the given tree items and closes every open tab that shows one of them. Databases are
     * gathered in sets so each one is refreshed once after all items are handled.
     */
    public void removeItems(final List items) {

        if (parentShell.isDisposed()) {
            return;
        }
        Set affectedDatabases = new HashSet();
        Set databasesWithFlaggedCollections = new HashSet<>();
        for (NamedItem nodeRef : (List<NamedItem>) items) {

            DatabaseNode database = nodeRef.getDatabase();
            if (database == null) {
                return;
            }
            ConnectionNode server = database.getConnectionNode();
            if (server == null) {
                return;
            }
            Connection3 connection = server.getConnection();
            if (connection == null || connection.getConfig() == null) {
                return;
            }

            affectedDatabases.add(database);
            if (nodeRef instanceof CollectionNode) {
                // The collection is removed from the connection's own records first, before its
                // tabs and tree node go.
                connection.forgetCollection(database.getName(), nodeRef.getName());
                // A flagged collection makes its whole database reload at the end, not just a
                // refresh.
                if (((CollectionNode)nodeRef).getFlag()) {
                    databasesWithFlaggedCollections.add(nodeRef.getDatabase());
                }
            } else if (nodeRef instanceof ViewSource) {
                connection.forgetView(database.getName(), nodeRef.getName());
            }
            ConnectionConfig srcRef = connection.getConfig();

            for (TabManager owner : TabManager.getAllManagers()) {
                if (owner == null || owner.isDisposed()) {
                    continue;
                }

                for (DTabItem tab : owner.getAllTabs()) {
                    TabContent control = tab.getTabControl();
                    if (!isTabFor(nodeRef, control)) {
                        continue;
                    }
                    ConnectionBoundEditor item = (ConnectionBoundEditor) control;
                    if (item.getConnection() == null) {
                        continue;
                    }
                    // A tab is closed only when its connection config, database and item name all
                    // match the removed item.
                    if (!srcRef.equals(item.getConnection().getConfig())) {
                        continue;
                    }
                    if (!database.getName().equals(item.getDatabaseName())) {
                        continue;
                    }

                    String itemname = "";

					// Bucket tabs are matched by the bucket name, all others by the item name.
					if (item instanceof BucketTab) {
						itemname = nodeRef.getBucketName();
                    } else {
                        itemname = nodeRef.getName();
                    }
                    // A null name becomes "" so the equals calls below cannot throw.
                    if (itemname == null) {
                        itemname = "";
                    }

                    // For a removed view, an aggregation tab is closed only when it edits that
                    // same view. A plain aggregation tab on a collection of that name stays open.
                    if (nodeRef instanceof ViewSource && control instanceof AggregationComposite) {
                        AggregationComposite composite = (AggregationComposite) item;
                        if (composite.isViewEditor() && itemname.equals(composite.getViewName())) {
                            tab.dispose();
                        }

                    } else if (itemname.equals(item.getDefaultCollectionName())) {
                        tab.dispose();
                    }

                }
            }
            // The time-series child under the database is removed together with the node that owns
            // the bucket.
            if (nodeRef.hasBucket()) {
                ViewNode timeSeriesChild = database.getViewNode(nodeRef.getBucketName());
                if (timeSeriesChild != null) {
                    timeSeriesChild.remove();
                }
            }
            nodeRef.remove();

        }

        TreeViewer treeViewer = navigator.getConnectionTree().getTreeViewer();
        // refresh(..., true) rebuilds the children of each affected database, and update redraws
        // the database node's own label.
        for (DatabaseNode database : (Set<DatabaseNode>) affectedDatabases) {
            treeViewer.refresh(database, true);
            treeViewer.update(database, null);
        }

        for (DatabaseNode database : (Set<DatabaseNode>) databasesWithFlaggedCollections) {
            getConnectionTree().refreshDatabase(database);
        }
    }

    /**
     * Removes the given index nodes from their collections, clears the index in an open index
     * manager tab for that collection, and refreshes each collection node.
     */
    public void updateBuckets(final List items) {
        if (parentShell.isDisposed()) {
            return;
        }
        Set fromTsColl = new HashSet();
        for (IndexNode nodeRef : (List<IndexNode>) items) {
            // An index whose folder has no collection is skipped.
            CollectionNode collectionNode = nodeRef.getParentFolder().getCollection();
            if (collectionNode == null) continue;
            collectionNode.removeChild(nodeRef);
            ConnectionTree connectionTree = navigator.getConnectionTree();
            Pair<DTabItem, IndexManagerView> idxEditorPair = findIndexTab(nodeRef.getConnection(), nodeRef.getDatabaseName(), nodeRef.getCollectionName());
            if (null != idxEditorPair) {
                idxEditorPair.getSecond().setIndex(null);
            }
            connectionTree.getTreeViewer().refresh(collectionNode, true);
            connectionTree.getTreeViewer().update(collectionNode, null);
            // Time-series collections and their "system.buckets." counterparts are gathered so the
            // paired node is reloaded after the loop.
            if (collectionNode.getFlag() || collectionNode.getName().startsWith("system.buckets.")) {
                fromTsColl.add(collectionNode);
            }
        }
        if (CollectionUtils.isNotEmpty(fromTsColl)) {
            fromTsColl.forEach((item) -> {
                CollectionNode ch = (CollectionNode) item;
                // A bucket collection reloads its base collection, e.g. "system.buckets.weather"
                // reloads "weather". A flagged collection reloads its bucket collection instead.
                if (ch.getName().startsWith("system.buckets.")) {
                    ViewNode node = (ViewNode)ch;
                    CollectionNode collectionNode = node.getDatabase().findCollection(node.getName().replace("system.buckets.", ""));
                    getConnectionTree().reloadNode(collectionNode);
                } else {
                    ViewNode node = ch.getDatabase().getViewNode("system.buckets." + ch.getName());
                    getConnectionTree().reloadNode(node);
                }
            });
            // The event is fired once per call, and only when at least one time-series collection
            // was touched.
            IndexChangeNotifier.getInstance().fireEvent(IndexEventType.TIMESERIES_INDEX_MODIFIED);
        }
    }

    /**
     * Tells whether a tab can show the given node. Collections match collection and bucket tabs,
     * views match view and aggregation tabs, and history tabs match any node. The callers still
     * compare connection, database and name.
     */
    private boolean isTabFor(NamedItem nodeRef, TabContent control) {

        if (nodeRef instanceof CollectionNode && (control instanceof CollectionTab || control instanceof BucketTab)) {
            return true;
        } else if (nodeRef instanceof ViewSource && (control instanceof ViewTab || control instanceof AggregationComposite)) {
            return true;
        } else if (control instanceof CollectionHistoryTab) {
            return true;
        }

        return false;
    }



  /**
   * Called after an index of a collection changed. The collection is synced first so the later
   * tree refresh and label update read its new state.
   */
  public void onDocumentUpdated(final IndexNode node) {
    if (parentShell.isDisposed()) return;
    final CollectionNode collection = node.getParentFolder()
        .getCollection();
    collection.syncHidden(node);
    final ConnectionTree tree = navigator.getConnectionTree();
    // The index tab, if one is open for this connection, database and collection, is reloaded so
    // it matches the tree.
    final Pair indexTab = this.findIndexTab(node.getConnection(), node.getDatabaseName(), node.getCollectionName());
    if (null != indexTab) {
      ((IndexManagerView) indexTab.getSecond()).reload(null);
    }
    final TreeViewer treeViewerView = tree.getTreeViewer();
    treeViewerView.refresh(collection.getDatabase(), true);
    treeViewerView.update(collection, null);
    // Index changes are also pushed to the paired collection. When the flag is set, the
    // "system.buckets." collection of the same name is reloaded. In the opposite direction,
    // "system.buckets.weather" reloads "weather". Both paths notify index listeners, but a plain
    // collection does not.
    if (collection.getFlag()) {
      tree.reloadNode(collection.getDatabase()
          .getViewNode("system.buckets." + collection.getName()));
      IndexChangeNotifier.getInstance()
          .fireEvent(IndexEventType.TIMESERIES_INDEX_MODIFIED);
    } else if (collection.getName()
        .startsWith("system.buckets.")) {
      tree.reloadNode(collection.getDatabase()
          .findCollection(collection.getName()
              .replace("system.buckets.", "")));
      IndexChangeNotifier.getInstance()
          .fireEvent(IndexEventType.TIMESERIES_INDEX_MODIFIED);
    }
  }

  /**
   * Matches on connection config equality and database name only; the collection is not compared.
   * An editor with no connection never matches.
   */
  private boolean isSameCollection(final ConnectionBoundEditor view,
                                   final Connection3 c,
                                   final String database) {
    return view.getConnection() != null && c.getConfig()
        .equals(view.getConnection()
            .getConfig()) && database.equals(view.getDatabaseName());
  }

  /**
   * Yields the tab controls of every live tab manager. Null and disposed managers are skipped so
   * callers can cast and call freely.
   */
  private Stream streamBoundModels() {
    return TabManager.getAllManagers()
        .stream()
        .filter(m -> m != null && !m.isDisposed())
        .flatMap(mg -> Arrays.stream(mg.getAllTabs())
            .map(DTabItem::getTabControl));
  }

  /**
   * The cast to ConnectionBoundEditor requires every clazz passed here to implement it; any other
   * type throws ClassCastException when the stream is consumed.
   */
  private <T> Stream<T> streamEditorsFor(final Class<T> clazz,
                                         final Connection3 c,
                                         final String database) {
    return this.streamBoundModels()
        .filter(clazz::isInstance)
        .map(clazz::cast)
        .filter(cpe -> this.isSameCollection((ConnectionBoundEditor) cpe, c, database));
  }

  /**
   * Open editors are told about the new name before the tree is touched, so they update even when
   * the database node is not in the tree. A null or empty name does nothing.
   */
  public void addField(final Connection3 connection,
                       final String database,
                       final String fieldName) {
    if (parentShell.isDisposed() || StringUtils.isEmpty(fieldName)) return;
    this.streamEditorsFor(ItemPanel.class, connection, database)
        .forEach(v -> v.addFunction(fieldName));
    final ConnectionTree tree = navigator.getConnectionTree();
    final t3.utils.opentree.DatabaseNode databaseNode = tree.findDatabaseNode(connection, database);
    if (databaseNode == null) return;
    final FunctionsFolder funcNode = databaseNode.getFunctionsFolder();
    // A name already in the folder is not added twice, which makes repeated events harmless.
    if (funcNode.getItems()
        .stream()
        .anyMatch(i -> i.getName()
            .equals(fieldName)))
      return;
    // The item gets the folder as its parent; the folder refresh that follows makes the viewer
    // read its children again.
    final FunctionItem functionItem = new FunctionItem(fieldName, funcNode);
    tree.getTreeViewer()
        .refresh(funcNode);
  }

  public void renameField(final Connection3 connection,
                          final String database,
                          final String oldName,
                          final String newName) {
    if (parentShell.isDisposed() || StringUtils.isEmpty(oldName) || StringUtils.isEmpty(newName)) return;
    this.streamEditorsFor(ItemPanel.class, connection, database)
        .forEach(v -> v.renameFunction(oldName, newName));
    final ConnectionTree tree = navigator.getConnectionTree();
    final t3.utils.opentree.DatabaseNode databaseNode = tree.findDatabaseNode(connection, database);
    if (databaseNode == null) {
      Logger.warn("Could not find database node for " + database + "@" + connection.getConnectionName());
      return;
    }
    // If the old name is not in the tree, the new name is added instead, so a rename never leaves
    // the tree missing the item.
    final FunctionItem child =
        databaseNode.getFunctionsFolder()
            .findItem(oldName);
    if (child != null) {
      child.setName(newName);
      tree.getTreeViewer()
          .refresh(child);
    } else {
      final FunctionItem functionItem =
          new FunctionItem(newName, databaseNode.getFunctionsFolder());
      tree.getTreeViewer()
          .refresh(databaseNode.getFunctionsFolder());
    }
  }

  public void removeFields(final Connection3 connection,
                           final String database,
                           final List<String> fields) {
    // An empty list returns early; a null list throws here.
    if (parentShell.isDisposed() || fields.isEmpty()) return;
    this.streamEditorsFor(ItemPanel.class, connection, database)
        .forEach(v -> v.removeFunctions(fields));
    final ConnectionTree tree = navigator.getConnectionTree();
    final t3.utils.opentree.DatabaseNode databaseNode = tree.findDatabaseNode(connection, database);
    if (databaseNode == null) {
      Logger.warn("Could not find database node for " + database + "@" + connection.getConnectionName());
      return;
    }
    final FunctionsFolder funcNode = databaseNode.getFunctionsFolder();
    // Names with no matching item are dropped. The folder is refreshed only when something was
    // removed.
    final List fNodes = fields.stream()
        .map(funcNode::findItem)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    if (!fNodes.isEmpty()) {
      // The list is raw, so this cast is unchecked; it holds only because this folder's findItem
      // returns FunctionItem instances.
      fNodes.forEach((Consumer<FunctionItem>) NamedItem::remove);
      tree.getTreeViewer()
          .refresh(funcNode);
    }
  }

  public void addIndex(final Connection3 connection,
                       final String database,
                       final UserRecord index) {
    if (parentShell.isDisposed() || index == null) return;
    this.streamEditorsFor(UserManagerView.class, connection, database)
        .forEach(v -> v.addUser(index));
    final ConnectionTree tree = navigator.getConnectionTree();
    final t3.utils.opentree.DatabaseNode databaseNode = tree.findDatabaseNode(connection, database);
    if (databaseNode == null) {
      Logger.warn("Could not find database node for " + database + "@" + connection.getConnectionName());
      return;
    }
    // Same flow as addField, applied to user records, the users folder and UserManagerView tabs.
    // Duplicates are detected by name.
    final UsersNode indexNode = databaseNode.getUsersFolder();
    if (indexNode.getItems()
        .stream()
        .anyMatch(i -> i.getName()
            .equals(index.getName())))
      return;
    final UserItem indexItem = new UserItem(index, indexNode);
    tree.getTreeViewer()
        .refresh(indexNode);
  }

  public void updateIndex(final Connection3 connection,
                          final String database,
                          final String oldName,
                          final UserRecord newIndex) {
    if (parentShell.isDisposed() || StringUtils.isEmpty(oldName) || newIndex == null) return;
    this.streamEditorsFor(UserManagerView.class, connection, database)
        .forEach(v -> v.updateUser(oldName, newIndex));
    final ConnectionTree tree = navigator.getConnectionTree();
    final t3.utils.opentree.DatabaseNode databaseNode = tree.findDatabaseNode(connection, database);
    if (databaseNode == null) {
      Logger.warn("Could not find database node for " + database + "@" + connection.getConnectionName());
      return;
    }
    final UsersNode indexNode = databaseNode.getUsersFolder();
    // Lookup uses oldName, so a renamed user is found. Its record is overwritten in place and its
    // label rebuilt before the refresh, because the viewer shows the label.
    final UserItem child = indexNode.findItem(oldName);
    if (child != null) {
      child.getUser()
          .copyFrom(newIndex);
      child.updateLabel();
      tree.getTreeViewer()
          .refresh(child);
    } else {
      final UserItem indexItem = new UserItem(newIndex, indexNode);
      tree.getTreeViewer()
          .refresh(indexNode);
    }
  }

  public void removeIndexes(final Connection3 connection,
                            final String database,
                            final List<String> indexes) {
    if (parentShell.isDisposed() || indexes.isEmpty()) return;
    this.streamEditorsFor(UserManagerView.class, connection, database)
        .forEach(v -> v.removeUsers(indexes));
    final ConnectionTree tree = navigator.getConnectionTree();
    final t3.utils.opentree.DatabaseNode databaseNode = tree.findDatabaseNode(connection, database);
    if (databaseNode == null) {
      Logger.warn("Could not find database node for " + database + "@" + connection.getConnectionName());
      return;
    }
    final UsersNode indexNode = databaseNode.getUsersFolder();
    final List indexItems = indexes.stream()
        .map(indexNode::findItem)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    if (!indexItems.isEmpty()) {
      indexItems.forEach((Consumer<UserItem>) NamedItem::remove);
      tree.getTreeViewer()
          .refresh(indexNode);
    }
  }

  public void addDocument(final Connection3 connection,
                          final String database,
                          final RoleRecord profile) {
    if (parentShell.isDisposed() || profile == null) return;
    this.streamEditorsFor(RoleManagerView.class, connection, database)
        .forEach(v -> v.addRole(profile));
    final ConnectionTree tree = navigator.getConnectionTree();
    final t3.utils.opentree.DatabaseNode databaseNode = tree.findDatabaseNode(connection, database);
    if (databaseNode == null) {
      Logger.warn("Could not find database node for " + database + "@" + connection.getConnectionName());
      return;
    }
    final GroupNode userNode = databaseNode.getRolesFolder();
    if (userNode.getItems()
        .stream()
        .anyMatch(i -> i.getName()
            .equals(profile.getName())))
      return;
    final RoleItem userItem = new RoleItem(profile, userNode);
    tree.getTreeViewer()
        .refresh(userNode);
  }

  public void updateDocument(final Connection3 connection,
                             final String database,
                             final RoleRecord profile) {
    if (parentShell.isDisposed() || profile == null) return;
    this.streamEditorsFor(RoleManagerView.class, connection, database)
        .forEach(v -> v.updateRole(profile));
    final ConnectionTree tree = navigator.getConnectionTree();
    final t3.utils.opentree.DatabaseNode databaseNode = tree.findDatabaseNode(connection, database);
    if (databaseNode == null) {
      Logger.warn("Could not find database node for " + database + "@" + connection.getConnectionName());
      return;
    }
    final GroupNode userNode = databaseNode.getRolesFolder();
    // Lookup uses the new record's name. A role whose name changed is therefore not found, and a
    // second item is added beside the old one.
    final RoleItem child = userNode.findItem(profile.getName());
    if (child != null) {
      child.setRole(profile);
      tree.getTreeViewer()
          .refresh(child);
    } else {
      final RoleItem userItem = new RoleItem(profile, userNode);
      tree.getTreeViewer()
          .refresh(userNode);
    }
  }

  public void removeDocuments(final Connection3 connection,
                              final String database,
                              final List<String> names) {
    if (parentShell.isDisposed() || names.isEmpty()) return;
    this.streamEditorsFor(RoleManagerView.class, connection, database)
        .forEach(v -> v.removeRoles(names));
    final ConnectionTree tree = navigator.getConnectionTree();
    final t3.utils.opentree.DatabaseNode databaseNode = tree.findDatabaseNode(connection, database);
    if (databaseNode == null) {
      Logger.warn("Could not find database node for " + database + "@" + connection.getConnectionName());
      return;
    }
    final GroupNode userNode = databaseNode.getRolesFolder();
    final List userItems = names.stream()
        .map(userNode::findItem)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    if (!userItems.isEmpty()) {
      userItems.forEach((Consumer<RoleItem>) NamedItem::remove);
      tree.getTreeViewer()
          .refresh(userNode);
    }
  }

  /**
   * Refreshes every CollectionTab2 in all live tab managers; other tab types are left alone.
   */
  private void refreshEditors() {
    for (final TabManager manager : TabManager.getAllManagers()) {
      if (manager == null || manager.isDisposed()) continue;
      for (final DTabItem tab : manager.getAllTabs()) {
        final TabContent tabControl = tab.getTabControl();
        if (!(tabControl instanceof CollectionTab2)) continue;
        ((CollectionTab2) tabControl).refresh();
      }
    }
  }

  /**
   * Returns without renaming if the node has no database, connection node, connection or config.
   */
  public void renameNode(final NamedItem node,
                         final String newName) {
    if (parentShell.isDisposed()) return;
    final t3.utils.opentree.DatabaseNode database = node.getDatabase();
    if (database == null) {
      return;
    }
    final String databaseName = database.getName();
    final ConnectionNode host = database.getConnectionNode();
    if (host == null) {
      return;
    }
    final Connection3 connection = host.getConnection();
    if (connection == null || connection.getConfig() == null) {
      return;
    }
    // Only collections are renamed on the server connection; other node types change only in the
    // tree. The old name is read before setName replaces it.
    if (node instanceof CollectionNode) {
      final String collectionName = node.getName();
      connection.renameCollection(database.getName(), collectionName, newName);
    }
    node.setName(newName);
    final ConnectionTree tree = navigator.getConnectionTree();
    final TreeViewer treeViewerView = tree.getTreeViewer();
    treeViewerView.refresh(node, true);
    treeViewerView.update(node, null);
  }

  public void showCollectionError(final Throwable ex) {
    if (parentShell.isDisposed()) return;
    MessageDialogs.showError(parentShell, "Collection operation failed", ex);
  }

  /**
   * Tree nodes are added only if the database's collections are already loaded. The tab opens in
   * either case.
   */
  public void onCollectionCreated(final t3.utils.opentree.DatabaseNode databaseNode,
                                  final String collectionName,
                                  final Boolean isCapped,
                                  final List<IndexSpec> indexes) {
    if (parentShell.isDisposed()) return;

    final CollectionNode collectionNode;
    if (databaseNode.isLoaded()) {
      collectionNode = new CollectionNode(collectionName, isCapped, databaseNode.getCollectionsFolder());
      // Each index node is attached to the new collection's children. indexes must be non-null on
      // this path.
      indexes.forEach(index -> {
        final IndexNode indexNode = new IndexNode(index, collectionNode.getChildren());
      });
      final Connection3 connection = databaseNode.getConnection();
      final ConnectionTree tree = navigator.getConnectionTree();
      final TreeViewer treeViewerView = tree.getTreeViewer();
      treeViewerView.refresh(databaseNode, true);
      treeViewerView.update(databaseNode, null);
      tree.select(collectionNode, true);
      // The connection's record is updated after the tree selects the new node.
      if (connection != null) {
        connection.loadDatabase(databaseNode.getName(), true, null);
      }
      // isCapped is unboxed here, so it must not be null.
      if (isCapped) {
        tree.refreshDatabase(databaseNode);
      }
    } else {
      collectionNode = null;
    }
    if (AppInfo.hasFeature(Feature.COLLECTION_TAB)) {
      this.openCollectionTab(databaseNode.getConnection(), databaseNode.getName(), collectionName);
    } else {
      this.openIntelliShell(this.getTabs()
              .getFocusedFolder(),
          databaseNode.getConnection(),
          databaseNode.getName(),
          ShellMode.COLLECTION_FIND,
          collectionName,
          null,
          (collectionNode == null) ?
              databaseNode::getColor
              : collectionNode::getColor,
          tab -> {},
          ex -> {},
          null,
          null
      );
    }
  }

  public void onViewAdded(final TabManager folder,
                          final Connection3 connection,
                          final String database,
                          final ViewDefinition view,
                          final boolean openTab) {
    if (parentShell.isDisposed()) return;

    final ConnectionTree tree = navigator.getConnectionTree();
    final t3.utils.opentree.DatabaseNode databaseNode = tree.findDatabaseNode(connection, database);
    if (databaseNode == null) {
      return;
    }
    // A view node is added and registered only when the views folder is loaded. reloadViews runs
    // in every case.
    if (databaseNode.getViewsFolder().isLoaded()) {
      final ViewSource vsNode = new ViewSource(view, databaseNode.getViewsFolder());
      final TreeViewer treeViewerView = tree.getTreeViewer();
      treeViewerView.refresh(databaseNode, true);
      treeViewerView.update(databaseNode, null);
      tree.select(vsNode, true);
      if (connection != null) {
        connection.loadDatabase(databaseNode.getName(), true, null);
      }
    }
    tree.reloadDatabase(connection, database);
    if (openTab) {
      this.openViewTabIn(folder, connection, database, view);
    }
  }

  public void onViewUpdated(final TabManager folder,
                            final Connection3 connection,
                            final String database,
                            final ViewDefinition view,
                            final boolean openTab) {
    if (parentShell.isDisposed()) return;

    final ConnectionTree tree = navigator.getConnectionTree();
    final t3.utils.opentree.DatabaseNode databaseNode = tree.findDatabaseNode(connection, database);
    if (databaseNode == null) {
      return;
    }
    // Receives true when the views had to be loaded first; each folder is then refreshed, unless
    // the tree widget is already disposed.
    final Consumer<Boolean> resultHandler = nodeLoaded -> {
      if (nodeLoaded) {
        databaseNode.forEachFolder(connectionHost -> {
          if (!WidgetUtils.isDisposed(tree.getTreeViewer()
              .getTree())) {
            tree.getTreeViewer()
                .refresh(connectionHost, true);
          }
        });
      }

      final ViewSource oldVsNode = databaseNode.findView(view.name);
      // A view missing from the tree ends the update. No connection change is made and no tab
      // opens.
      if (oldVsNode == null) {
        return;
      }
      oldVsNode.remove();

      // The connection's copy is replaced by removing and re-adding it under the same name. The
      // tree node is rebuilt the same way.
      connection.forgetView(database, view.name);
      connection.loadDatabase(database, true, null);
      final ViewSource vsNode = new ViewSource(view, databaseNode.getViewsFolder());

      final TreeViewer treeViewerView = tree.getTreeViewer();
      treeViewerView.refresh(databaseNode, true);
      treeViewerView.update(databaseNode, null);

      if (openTab) {
        this.openViewTabIn(folder, connection, database, view);
      }
    };
    // Shows a fixed message; the exception's details are not displayed.
    final Consumer<Throwable> errorHandler = ex -> {
      MessageDialogs.showError(
          this.getShell(),
          "Update Operation Failed",
          "Failed to retrieve the view"
      );
    };
    // Loaded views are updated right away. Otherwise the update waits for the asynchronous
    // loadViews callback, which passes null on success.
    if (databaseNode.getViewsFolder().isLoaded()) {
      resultHandler.accept(false);
    } else {
      connection.loadCollections(database, true, ex -> {
        if (ex != null) {
          errorHandler.accept(ex);
        } else {
          resultHandler.accept(true);
        }
      });
    }
  }

  public void onGridFsCreated(final t3.utils.opentree.DatabaseNode databaseNode,
                              final String bucketName) {
    if (parentShell.isDisposed()) return;

    if (databaseNode.getBucketsFolder().isLoaded()) {
      final Connection3 connection = databaseNode.getConnection();
      connection.loadDatabase(databaseNode.getName(), true, null);
      // A bucket shows up as two collections plus a bucket node. For example, bucket "fs" adds
      // "fs.chunks" and "fs.files".
      final CollectionNode chunks =
          new CollectionNode(bucketName + ".chunks", databaseNode.getCollectionsFolder());
      final CollectionNode files =
          new CollectionNode(bucketName + ".files", databaseNode.getCollectionsFolder());
      final GridFsBucketNode gridNode = new GridFsBucketNode(bucketName, databaseNode.getBucketsFolder());

      final ConnectionTree tree = this.navigator.getConnectionTree();
      final TreeViewer treeViewerView = tree.getTreeViewer();
      treeViewerView.refresh(databaseNode, true);
      treeViewerView.update(databaseNode, null);
      tree.select(gridNode, true);
    }
    // The tab depends only on the feature flag, not on whether the tree was updated.
    if (AppInfo.hasFeature(Feature.GRIDFS_TAB)) {
      this.openGridFs(databaseNode.getConnection(), databaseNode.getName(), bucketName);
    }
  }

  /**
   * The database is registered on the connection before its node is added, then the connection
   * node is refreshed.
   */
  public void onDatabaseCreated(final ConnectionNode connectionNode,
                                final String databaseName) {
    if (parentShell.isDisposed()) return;
    if (connectionNode.getConnection() != null) {
      connectionNode.getConnection().addDatabase(databaseName);
    }
    final t3.utils.opentree.DatabaseNode databaseNode = new t3.utils.opentree.DatabaseNode(databaseName, connectionNode);

    final ConnectionTree tree = this.navigator.getConnectionTree();
    final TreeViewer treeViewerView = tree.getTreeViewer();
    treeViewerView.refresh(connectionNode, true);
    treeViewerView.update(connectionNode, null);
  }

  public void showAddDatabaseError(final Throwable error) {
    if (this.parentShell.isDisposed()) return;
    MessageDialogs.showError(this.parentShell, "Failed to add database", error);
  }

  /**
   * Removes the given databases. Tabs of type CollectionTab2 and CollectionHistoryTab bound to the
   * same config and database name are closed before the database leaves the connection and the
   * tree.
   */
  public void refreshDatabases(final List<t3.utils.opentree.DatabaseNode> databaseNodes) {
    if (parentShell.isDisposed()) return;
    final Set<ConnectionNode> connectionNodes = new HashSet<ConnectionNode>();
    for (final t3.utils.opentree.DatabaseNode databaseNode : databaseNodes) {
      final ConnectionNode connectionNode = databaseNode.getConnectionNode();
      if (connectionNode == null) {
        return;
      }
      final Connection3 connection = connectionNode.getConnection();
      if (connection == null || connection.getConfig() == null) {
        return;
      }
      final ConnectionConfig conConfig = connection.getConfig();
      for (final TabManager manager : TabManager.getAllManagers()) {
        if (manager == null || manager.isDisposed()) continue;
        for (final DTabItem tab : manager.getAllTabs()) {
          final TabContent tabControl = tab.getTabControl();
          if (tabControl instanceof CollectionTab2) {
            final CollectionTab2 collTab = (CollectionTab2) tabControl;
            if (collTab.getConnection() != null && conConfig.equals(collTab.getConnection()
                .getConfig()) && databaseNode.getName()
                .equals(collTab.getDatabaseName())) {
              tab.dispose();
            }
          }
          if (tabControl instanceof CollectionHistoryTab) {
            final CollectionHistoryTab historyTab = (CollectionHistoryTab) tabControl;
            if (historyTab.getConnection() != null && conConfig.equals(historyTab.getConnection()
                .getConfig()) && databaseNode.getName()
                .equals(historyTab.getDatabaseName())) {
              tab.dispose();
            }
          }
        }
      }
      if (connectionNode.getConnection() != null) {
        connectionNode.getConnection().removeDatabase(databaseNode.getName());
      }
      connectionNode.removeMember(databaseNode);
      // Collected in a set so a connection shared by several dropped databases is refreshed only
      // once.
      connectionNodes.add(connectionNode);
    }
    final TreeViewer treeViewer = this.navigator.getConnectionTree()
        .getTreeViewer();
    for (final ConnectionNode connectionNode2 : connectionNodes) {
      treeViewer.refresh(connectionNode2, true);
      treeViewer.update(connectionNode2, null);
    }
  }

  public void showDropDatabaseError(final Throwable error) {
    if (this.parentShell.isDisposed()) return;
    MessageDialogs.showError(this.parentShell, "Failed to drop database", error);
  }


  public void reloadSelection2() {
    openSqlTabFromSelection(this.tabHost.getFocusedFolder());
  }

  void openSqlTabFromSelection(final DockTabFolder folder) {
    final TabManager manager = folder.getOwner();
    if (manager == null || manager.isDisposed()) return;
    final ConnectionTree tree = this.navigator.getConnectionTree();
    // While the tree has focus or the window is busy, the tree's selection decides what the SQL
    // tab opens.
    if (tree.getTree().isFocusControl() || this.busy) {
      tree.openSqlTab(folder);
      return;
    }
    final ConnectionBoundEditor view = manager.getContentOfType(ConnectionBoundEditor.class);
    // The active editor's connection, database and default collection are reused only if the
    // database name is valid and a connection is present. Otherwise the tree opens the tab.
    if (view != null && !this.isInvalidName(view.getDatabaseName()) && view.getConnection() != null) {
      this.openSqlTab(folder, view.getConnection(), view.getDatabaseName(), view.getDefaultCollectionName());
    } else {
      tree.openSqlTab(folder);
    }
  }

  /**
   * Returns null if the folder has no live manager or the SQL feature is unavailable; callers must
   * handle null.
   */
  public SqlTabPanel openSqlTab(final DockTabFolder folder,
                                final Connection3 connection,
                                final String databaseName,
                                final String collectionName) {
    final TabManager manager = folder.getOwner();
    if (manager == null || manager.isDisposed()) return null;
    if (!AppInfo.checkFeature(this.parentShell, Feature.SQL_QUERY)) {
      // An SQL default view cannot work in this edition, so it is switched to the collection view
      // and saved. The message therefore appears only once.
      if (AppSettings.getInstance()
          .getDefaultOpenMode() == DefaultView.SQL) {
        AppSettings.getInstance()
            .setDefaultOpenMode(DefaultView.COLLECTION_VIEW);
        AppSettings.getInstance()
            .save();
        MessageDialogs.showInfo(this.getShell(), "Default View", "You currently have the SQL tab configured as your default collection view.\n\nUnfortunately, the SQL tab is not available in your current edition of " + AppInfo.getName() + ".\n\nWe have activated the default collection view tab for you. You can change this setting at any time in the 'General' section of your preferences.");
      }
      return null;
    }
    // Activity is logged only when a tab is actually created.
    ActivityLogger.INSTANCE.logOpenedSqlTab();
    return this.createSqlView(folder, connection, databaseName, collectionName);
  }

  private SqlTabPanel createSqlView(final DockTabFolder folder,
                                    final Connection3 connection,
                                    final String databaseName,
                                    final String collectionName) {
    // The tab is created before the panel because the panel is built into it. It is selected only
    // after the panel exists.
    final TabManager manager = folder.getOwner();
    final DTabItem tab = manager.addTabAtEnd(folder);
    final SqlTabPanel view = SqlTabPanel.create(
        folder,
        0,
        connection,
        databaseName,
        collectionName,
        this,
        tab
    );
    manager.selectTab(tab);
    return view;
  }

  public void openCollectionTabForCurrentFolder() {
    this.openCollectionTabIn(this.tabHost.getFocusedFolder());
  }

  public void openCollectionTabIn(final DockTabFolder folder) {
    final ConnectionTree tree = this.navigator.getConnectionTree();
    // Tree focus or a busy window hands the request to the tree, as for SQL tabs.
    if (tree.getTree().isFocusControl() || this.busy) {
      tree.openIntelliShell(folder);
      return;
    }
    // Both callbacks do nothing here, so a selected tab with an invalid database name falls back
    // to the tree silently.
    if (!this.openCollectionTabForSelectedTab(folder, tab -> {}, ex -> {})) {
      tree.openIntelliShell(folder);
    }
  }

  /**
   * Returns false only for a disposed or missing selected tab, or an invalid database name. The
   * invalid name is also passed to exceptionConsumer. A tab that is not a ConnectionBoundEditor
   * delegates to the tree and still returns true.
   */
  public boolean openCollectionTabForSelectedTab(final DockTabFolder folder,
                                                 final Consumer<DTabItem> tabConsumer,
                                                 final Consumer<Exception> exceptionConsumer) {
    final DTabItem tab = folder.getSelectedTab();
    if (WidgetUtils.isDisposed(tab)) {
      return false;
    }
    final TabContent tabControl = tab.getTabControl();
    if (tabControl instanceof ConnectionBoundEditor) {
      final ConnectionBoundEditor cpe = (ConnectionBoundEditor) tabControl;
      if (this.isInvalidName(cpe.getDatabaseName())) {
        exceptionConsumer.accept(new IllegalArgumentException("Invalid database name: " + cpe.getDatabaseName()));
        return false;
      }
      this.openIntelliShell(
          folder,
          cpe.getConnection(),
          cpe.getDatabaseName(),
          ShellMode.COLLECTION_FIND,
          cpe.getDefaultCollectionName(),
          null,
          tab::getColor,
          tabConsumer,
          exceptionConsumer,
          null,
          null
      );
    } else {
      this.navigator.getConnectionTree()
          .openIntelliShell(folder);
    }
    return true;
  }


    /**
     * Insertion-ordered set: tasks run in the order they were added, and adding an equal Runnable
     * twice keeps a single entry.
     */
    private final Set<Runnable> pendingActions = new LinkedHashSet<>();

    /**
     * Once the ORACLE_CHANGE key is recorded, this returns at once. If no license has an Oracle
     * database type, the key is stored with the current version text and settings are saved, so
     * later calls stop here. Otherwise the notification is added on every call and nothing is
     * recorded.
     */
    private void checkOracleChange() {
        if (AppSettings.getInstance().getShownMessages().containsKey(MessageKey.ORACLE_CHANGE)) {
            return;
        }

        List<ConnectionItem> licenses = ProductLicense.getInstance().getConnectionStore().loadConnections();
        Notification alert = NotificationFactory.createOracleChangeNotification();
        if (licenses.stream().noneMatch(lic -> lic instanceof ConnectionSettings && ((ConnectionSettings) lic).getFormat().isOracle())) {
            AppSettings.getInstance().getShownMessages().put(MessageKey.ORACLE_CHANGE, AppInfo.getBuild().getVersion());
            AppSettings.getInstance().save();
        } else {
            notificationArea.addNotification(alert);
        }
    }

    /**
     * A null row or config returns without calling any consumer. Dialogs are parented to the
     * auxiliary window's shell when there is one, otherwise to the tab manager's shell.
     */
    public void openIntelliShell(DockTabFolder tabFolder, Connection3 row, String string, ShellMode mode, String rowId, Supplier<Boolean> conditionChecker, TabContext _docking, Consumer resultConsumer, Consumer errorConsumer,
                                 Composite tabFolderInAuxiliaryWindow, Consumer createdCallback) {
        if (row == null || row.getConfig() == null) {
            return;
        }

        Logger.debug("Opening IntelliShell on " + row.getConfig().getName() + "...");

        ConnectionConfig connectionConfig = row.getConfig();
        Consumer finalErrorConsumer = wrapShellErrors(errorConsumer, null != tabFolderInAuxiliaryWindow ? tabFolderInAuxiliaryWindow.getShell() : tabFolder.getOwner().getShell());

        final ShellSettings shellInfo = connectionConfig.getShellSettings();
        if (shellInfo != null && shellInfo.getShellType().isLegacyShell() && shellInfo.getSource().equals(ShellSource.BUNDLED)) {
            switch (row.getConfig().getAuthenticationMode()) {
            case KERBEROS:
            case LDAP:
                new LinkMessageDialog(this, null != tabFolderInAuxiliaryWindow ?
                                            tabFolderInAuxiliaryWindow.getShell() : tabFolder.getShell(), "Unsupported Authentication Method", null,
                                      "KERBEROS and LDAP authentication methods are not supported by the bundled 'mongo' shell executable." +
                                                                   "\n\nYou can download the Enterprise 'mongo' shell from",
                                      MessageDialog.INFORMATION, new String[] {IDialogConstants.OK_LABEL}, 0,
                                      "https://www.mongodb.com/download-center/enterprise")
                                                                                                                                                .open();
                // Reported through the wrapped consumer, so the caller's consumer and the shell
                // error handling both receive it.
                finalErrorConsumer.accept(new Exception("KERBEROS and LDAP authentication methods are not supported by the bundled 'mongo' shell executable." +
                                                                    "\n\nPlease configure " + AppInfo.getName() + " to use the Enterprise 'mongo' shell."));
                break;

            default:
                break;
            }
        }

        ActivityLogger.INSTANCE.logOpenedIntelliShell();

        createIntelliShellTab(tabFolder, row, string, mode, rowId, conditionChecker, _docking, resultConsumer,
                              finalErrorConsumer, tabFolderInAuxiliaryWindow, createdCallback);

    }

    /**
     * Returns a wrapper typed as Consumer<Exception>. The caller's consumer always receives the
     * exception first, before any filtering, so it sees cancellations too. After that, at most one
     * dialog is shown: none for a cancel, an information box for the X509 case, and an error
     * dialog otherwise.
     */
    public Consumer wrapShellErrors(Consumer consumer, Shell shell) {
        return (Consumer<Exception>) o -> {

            consumer.accept(o);

            final String shellInfo = "Unable to open shell";
            String msg;
            try {
                if (o instanceof LoadCanceledException) {
                    // the user canceled loading the view
                    return;
                }
                // Rethrowing the exception lets the catch clauses below sort it by type. The
                // return above leaves the lambda without showing any dialog.
                throw o;
            } catch (SshConnectException ex) {
                msg = "Unable to open SSH session.\n\n" + ex.getMessage() +
                          "\n\nPlease select review your connection settings.";
                Logger.error(ex);
            } catch (Exception ex) {
                // An IllegalArgumentException cause whose message is exactly "X509" is shown as
                // plain information through syncExec on the parent display. The return skips the
                // generic error dialog at the end.
                if (ex.getCause() instanceof IllegalArgumentException && "X509".equals(ex.getCause().getMessage())) {
                    parentShell.getDisplay().syncExec(() -> MessageDialog.openInformation(shell,
                                                                                          "IntelliShell", ex.getMessage()));
                    Logger.error(ex);
                    return;
                }

                msg = "The shell executable cannot be run due to the following reason:\n\n" + ex.getMessage();
                Logger.error(ex);
            }
            MessageDialogs.showError(parentShell, shellInfo, msg);
        };
    }

    /**
     * Everything runs through WidgetUtils.runInUi. There are two modes. With no auxiliary window,
     * a tab is created, resultConsumer gets the tab, and a failed connect closes the tab. With an
     * auxiliary window, tabItem stays null, only createdCallback is told, and a failed connect
     * leaves the panel open.
     */
    public void createIntelliShellTab(DockTabFolder tabFolder, Connection3 row, String string, ShellMode mode, String rowId, Supplier<Boolean> conditionChecker, TabContext _docking, Consumer resultConsumer, Consumer errorConsumer,
                                      Composite tabFolderInAuxiliaryWindow, Consumer createdCallback) {
        final TabManager tabManager = tabFolder.getOwner();
        WidgetUtils.asyncExec((Runnable) () -> {
            DTabItem tabItem = tabFolderInAuxiliaryWindow == null ? tabManager.addTabAtEnd(tabFolder) : null;

            QueryBuilderPanel tabControl = QueryBuilderPanel.create(null != tabFolderInAuxiliaryWindow ? tabFolderInAuxiliaryWindow : tabFolder, tabItem, row, string, mode, rowId, conditionChecker, _docking,
                                                               null != tabFolderInAuxiliaryWindow);

            if (null == tabFolderInAuxiliaryWindow) {
                tabItem.setShowClose(true);
                // This keeps the panel title in step with the tab text whenever the tab is
                // renamed.
                tabItem.addNamedCallback("ScriptEditorRename", event -> tabControl.setTitle(event.getText()));
                tabItem.setControl(tabControl);

                // The panel is initialized before the tab is selected and handed to
                // resultConsumer. The shell session connects only after that, in the background.
                tabControl.initialize();

                tabManager.selectTab(tabItem);

                resultConsumer.accept(tabItem);

                // Connect the shell session
                tabControl.getEditor().runInBackground(() -> tabControl.getShellSession().connect(row, string, rowId),
                          e -> {
                              errorConsumer.accept(e);
                              // Immediately close the tab on error
                              tabItem.close(true);
                          });
            } else {
                createdCallback.accept(tabControl);

                tabControl.getEditor().runInBackground(() -> tabControl.getShellSession().connect(row, string, rowId),
                                  th -> {
                                      errorConsumer.accept(th);
                                  });
                tabControl.layout(true, true);
            }
        });
    }

    /**
     * The tab control must be a QueryBuilderPanel, or the cast throws before the try. The tab is
     * selected before loading, and load failures are only logged.
     */
    public void openShellScriptTab(TabManager tabManager, DTabItem tabItem, QueryNode node) {
        QueryBuilderPanel tabControl = (QueryBuilderPanel) tabItem.getTabControl();
        tabManager.selectTab(tabItem);

        try {
            ShellCodeGenerator sh = new ShellCodeGenerator();
            String script = sh.generate(node);
            // Drops the generator's first line and trims the rest. For example, "// Requires
            // official MongoShell 3.6+\ndb.c.find()\n" becomes "db.c.find()".
            if (script.startsWith("// Requires official MongoShell 3.6+\n")) { // remove header added by the shell code generator
                script = script.substring(script.indexOf("\n") + 1).trim();
            }
            tabControl.getEditor().loadScript(script, true);
        } catch (Exception ex) {
            Logger.error(ex, "Failed to open IntelliShell Tab. Possible reason is failure load script from string.");
        }
    }

    public void openShellFileTab(TabManager tabManager, DTabItem tabItem, ScriptJobUnit node, Runnable callback) {
        QueryBuilderPanel tabControl = (QueryBuilderPanel) tabItem.getTabControl();
        tabManager.selectTab(tabItem);

        try {
            tabControl.getEditor().loadFile(node, callback);
        } catch (Exception ex) {
            Logger.error(ex,
                         "Failed to open IntelliShell Tab. Possible reason is failure in loading the file.");
        }
    }

    public void loadShellFile(QueryBuilderPanel tabControl, ScriptJobUnit node, Runnable callback) {
        try {
            tabControl.getEditor().loadFile(node, callback);
        } catch (Exception ex) {
            Logger.error(ex,
                         "Failed to open IntelliShell Tab. Possible reason is failure in loading the file.");
        }
    }

    // Open Aggregation Tab
    private AggregationComposite openAggregationFrom(AggregationComposite pipeline) {
        String databaseName = pipeline.getDatabaseName();
        String collectionName = pipeline.getDefaultCollectionName();
        Connection3 connection = pipeline.getConnection();

        DockTabFolder tabFolder = tabHost.getFocusedFolder();
        Composite parent = pipeline.getParent();
        if (parent instanceof DockTabFolder) {
            tabFolder = (DockTabFolder) parent;
        }

        return openAggregationEditorEx(tabFolder, databaseName, collectionName, connection, false);
    }

    private MapReduceComposite openMapReduceFrom(MapReduceComposite mapreduce) {
        String databaseName = mapreduce.getDatabaseName();
        String collectionName = mapreduce.getDefaultCollectionName();
        Connection3 connection = mapreduce.getConnection();

        DockTabFolder tabFolder = tabHost.getFocusedFolder();
        Composite parent = mapreduce.getParent();
        if (parent instanceof DockTabFolder) {
            tabFolder = (DockTabFolder) parent;
        }

        return openMapReduceTab(tabFolder, connection, databaseName, collectionName, null, null, null);
    }

    private SqlTabPanel openSqlFrom(SqlTabPanel sqlPanel) {
        String databaseName = sqlPanel.getDatabaseName();
        String collectionName = sqlPanel.getDefaultCollectionName();
        Connection3 connection = sqlPanel.getConnection();

        DockTabFolder tabFolder = tabHost.getFocusedFolder();
        Composite parent = sqlPanel.getParent();
        if (parent instanceof DockTabFolder) {
            tabFolder = (DockTabFolder) parent;
        }

        return createSqlView(tabFolder, connection, databaseName, collectionName);
    }

    /**
     * Returns null when the feature check fails, so callers must allow for null. The tab exists
     * before the composite is created.
     */
    private AggregationComposite openAggregationEditorEx(DockTabFolder tabFolder,
                                                         String databaseName, String collectionName,
                                                         Connection3 connection, boolean isForMapReduce) {
        // Check the license for the feature.
        if (!AppInfo.checkFeature(tabHost.getShell(), Feature.AGGREGATION_EDITOR)) {
            return null;
        }

        TabManager tabManager = tabFolder.getOwner();
        DTabItem tabItem = tabManager.addTabAtEnd(tabFolder);
        AggregationComposite aggregation = AggregationComposite.create(tabFolder, 0, false, connection,
                                        databaseName, collectionName, true, this, tabItem, isForMapReduce);
        tabManager.selectTab(tabItem);
        aggregation.setFocus();

        return aggregation;
    }

    /**
     * The title always says all collections, whatever colName is. Content is initialized only
     * after the panel is set as the tab's control.
     */
    private void openValueSearchTab(DockTabFolder tabFolder, String dbName, String colName, Connection3 connection) {
        SearchTabs panel = SearchTabs.create(connection, dbName, colName, tabFolder);
        TabManager tabManager = tabFolder.getOwner();
        DTabItem tabItem = tabManager.addTab(tabFolder, false);
        tabItem.setShowClose(true);
        tabItem.setText("Search in: <all collections>");
        tabItem.setControl(panel);
        panel.initContent();
        tabManager.selectTab(tabItem);
        panel.setFocus();
    }

    public ComparisonHandler createCallback() {
        return new ComparisonResultHandler(this);
    }

    /**
     * Returns false when the feature is not licensed; no tab is created and no activity is logged.
     * A null connection gives a null source config.
     */
    private boolean openCompareAndSync(Connection3 connection, DataSourceNode node, DockTabFolder tabFolder) {
        if (!AppInfo.checkFeature(parentShell, Feature.COMPARE_AND_SYNC)) {
            return false;
        }

        // Activity Logger
        ActivityLogger.INSTANCE.logOpenedDataCompareAndSync();

        TabManager tabManager = tabFolder.getOwner();

        DTabItem tabItem = tabManager.addTab(tabFolder, false);
        tabItem.setShowClose(true);
        tabItem.setText("Compare/Sync");

        ConnectionConfig sourceConfing = null;
        if (connection != null) {
            sourceConfing = connection.getConfig();
        }

        tabItem.setControl(CompareSyncComposite.create(
            tabFolder, tabItem, null, sourceConfing, createCallback(), node));

        tabManager.selectTab(tabItem);
        return true;
    }

    public AnalysisTab openSolriNia(
        StyledString text, CollectionTarget target) {

        ActivityLogger.INSTANCE.logOpenedSolriNia();

        final DockTabFolder tabFolder = tabHost.getFocusedFolder();

        AnalysisTab viewComposite = AnalysisTab.create(tabFolder, analysisService, target);

        DTabItem tabItem = tabHost.addTabAtEnd(tabFolder);
        tabItem.setShowClose(true);
        tabItem.setStyledText(text);
        tabItem.setControl(viewComposite);
        tabHost.selectTab(tabItem);

        return viewComposite;
    }

    /**
     * Returns false when TreeItemFinder finds no item for the node. Otherwise it expands, scrolls
     * to and selects the item before refreshing the tree.
     */
    public boolean revealNode(ConnectionNode node, boolean refresh) {
        ConnectionTree connectionTree = navigator.getConnectionTree();
        Tree tree = connectionTree.getTreeViewer().getTree();
        TreeItem item = TreeItemFinder.find(tree.getItems(), node);
        if (item == null) {
            return false;
        }

        item.setExpanded(true);
        tree.showItem(item);
        tree.setSelection(item);
        connectionTree.refreshTree(refresh);

        return true;
    }

    /**
     * Returns true when there is nothing to close: the window is disposed or cnn is null. Tabs
     * match by reference to cnn, not by id. The first close the user declines returns false; tabs
     * already disposed by then stay closed. An unavailable AnalysisTab is reloaded instead of
     * closed. Any exception is logged and also reported as true.
     */
    public boolean closeConnectionTabs(Connection3 cnn) {
        if (parentShell.isDisposed()) {
            return true;
        }

        if (cnn == null) {
            return true;
        }

        try {
            List<DTabItem> query = getAllTabs();
            for (DTabItem tab : query) {
                // This cast relies on getAllTabs keeping only tabs whose control is a
                // ConnectionBoundEditor.
                ConnectionBoundEditor component = (ConnectionBoundEditor) tab.getTabControl();
                if (component.getConnection() == cnn) {
                    if (component.isAvailable()) {
                        if (!WidgetUtils.canClose(tab)) {
                            return false;
                        }
                        tab.dispose();
                    } else if (component instanceof AnalysisTab) {
                        ((AnalysisTab) component).reload();
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            Logger.error(ex);
            return true;
        }
    }

    /**
     * The model is reloaded before reattaching. Only disabled editors with no connection whose
     * stored id equals cnn's id are reattached. cnn must not be null.
     */
    public void refreshConnectionTabs(Connection3 cnn) {
        AppWindow.getInstance().getController().reloadModel();

        for (DTabItem tab : getAllTabs()) {
            if (!tab.getTabControl().isEnabled()) {
                ConnectionBoundEditor component = (ConnectionBoundEditor) tab.getTabControl();
                if (component.getConnection() == null && Objects.equals(component.getConnectionId(), cnn.getId())) {
                    component.setConnection(cnn);
                    component.setEnabled(true);
                }
            }
        }
    }

    /**
     * Gathers tabs from every live tab manager, skipping null and disposed ones, and keeps only
     * connection-bound editors. With no managers the list is empty.
     */
    private List<DTabItem> getAllTabs() {
        return TabManager.getAllManagers().stream()
                   .filter(man -> man != null && !man.isDisposed())
                   .map(man -> Arrays.stream(
                       man.getAllTabs())
                                   .filter(tab -> tab.getTabControl() instanceof ConnectionBoundEditor))
                   .reduce(Stream::concat).orElse(Stream.empty())
                   .collect(Collectors.toList());
    }

    /**
     * Acts only when exactly one tree item is selected and it is a replica member. The copied
     * config points at the member's host and keeps the member's color and the original folder.
     */
    public void openReplicaMemberConnection() {
        TreeItem[] selectedItems = navigator.getConnectionTree().getSelection();

        if (selectedItems == null || selectedItems.length != 1) {
            return;
        }

        final Object item = selectedItems[0].getData();
        if (item instanceof ReplicaMemberNode) {
            ReplicaMemberNode member = (ReplicaMemberNode) item;

            ConnectionConfig origConn = member.getConfig();
            HostPort hostPort = new HostPort(member.getAddress().getHost(), member.getAddress().getPort());

            ConnectionConfig connConfig = origConn.copyForHost(hostPort);
            connConfig.getAppearance().setColor(member.getColor());
            connConfig.setParentId(member.getConfig().getGroupId());

            ProgressDialog separateConnection = new ProgressDialog(getShell());
            separateConnection.setDescription(
                "Direct connection to Replica Member", member.getAddress().toString());
            // The read-only lock applies only when the feature is available and the config is
            // read-only.
            separateConnection.setLocked(LockState.of(
                    AppInfo.hasFeature(Feature.READ_ONLY_LOCK) && connConfig.isReadOnly()
            ));

            actionHandler.connect(connConfig, separateConnection, member.getAddress(),
                                              ConnectionSource.CONNECT);
        }
    }

    private void showLicenseBanner() {
        new LicensePopup(parentShell, notificationArea).show(90);
    }

    // Schedule the daily license notification check.
    private void scheduleLicenseNotifications() {

        if (licenseTimer != null) {
            licenseTimer.cancel();
        }

        if (notificationArea != null) {
            licenseTimer = new Timer("LegacyLicenseManager: Notifications", true);
            licenseTimer.scheduleAtFixedRate(new LicenseNotificationTask(this),
                                             Duration.of(1, ChronoUnit.SECONDS).toMillis(),
                                             Duration.of(1, ChronoUnit.DAYS).toMillis());
        }
    }

    // refresh notifications on the alert panel
    public void updateNotificationArea() {

        // Catches Throwable, so no failure, including an Error, escapes a notification refresh; it
        // is only logged.
        try {
            new NotificationUpdater(AppInfo.getName(),
                                 AppInfo.getBuild().getVersion(),
                                 LicenseCheck.getInstance().getLicense()).
                     update(notificationArea);
        } catch (Throwable ex) {
            Logger.error(ex, "Failed to update the notification area.");
        }
    }

    public void runExport(ExportSource exportSource, boolean runInBackground) {
        actionHandler.getExportManager().startExport(exportSource, createSyncOptions(), runInBackground);
        navigator.showOperationsTab();
    }

    // Data Masking apply
    public void applyDataMasking(DataMaskingJob job, List overrides,
                                 boolean isBackground) {
        actionHandler.getDataMaskingManager().start(job, overrides, isBackground);
        navigator.showOperationsTab();
    }

    public void applyReschema(ReschemaJob job, boolean isBackground) {
        actionHandler.getReschemaManager().start(job, isBackground);
    }

    /**
     * The finish callback assumes the job's first unit is a FileExportUnit. It opens that unit's
     * target path later on the UI thread.
     */
    public void runExportJob(ExportJob job, boolean runInBackground) {
        Runnable onFinish = () -> WidgetUtils.asyncExec((Runnable) () -> {
            actionHandler
                .openExportResult(((FileExportUnit) job.getUnits().get(0)).getTarget().getPath());
        });

        // Run export job
        actionHandler.getExportManager().startExportJob(job, createSyncOptions(), onFinish,
                                             runInBackground);
        navigator.showOperationsTab();
    }

    public void runSqlExport(MigrationJob rdbmsExport, boolean isBackground) throws Exception {
        final MigrationJob sqlExportJob = rdbmsExport;
        actionHandler.getSqlMigrationManager().startMigration(sqlExportJob.getUnitsSnapshot(), sqlExportJob, isBackground);
        navigator.showOperationsTab();
    }

    // Run migration job
    public void runMigration(MigrationJob job, boolean isBackground) throws Exception {

        actionHandler.getSqlMigrationManager()
            .startMigration(job.getUnitsSnapshot(), job, isBackground);
        navigator.showOperationsTab();
    }

    // Run script job
    public void runScriptJob(String name, ScriptJob job, boolean b) {
        actionHandler.getScriptJobManager().start(name, job, b);
        refreshViews();
    }

    private JobOptions createSyncOptions() {
        return new DefaultJobOptions();
    }

    public void refreshTabsFromModel() {
        tabHost.saveQuickstart();
    }

    public void undoQuickstart() {
        tabHost.undoQuickstart();
    }

    public void redoQuickstart() {
        // Brings the Quickstart tab to the front, or opens it again when it was closed; the menus
        // then follow it.
        tabHost.refreshWindow(true, false);
        dispatchSelection(tabHost);
        refreshTabsFromModel();
    }

    /**
     * Tabs are refreshed first, then the tasks run in insertion order. Tasks are not removed after
     * running, so each call runs them all again. A task must not add or remove pending tasks while
     * running, because the set's iterator would throw ConcurrentModificationException.
     */
    public void runPendingTasks() {
        refreshTabsFromModel();
        pendingActions.forEach(Runnable::run);
    }

    public void addPendingTask(Runnable runnable) {
        pendingActions.add(runnable);
    }

    public void removePendingTask(Runnable runnable) {
        pendingActions.remove(runnable);
    }

    /**
     * Does nothing when selection sync is off or when the id is null or not found.
     */
    public void selectConnection(UUID connectionId) {
        if (!AppSettings.getInstance().isSelectionSyncEnabled()) {
            return;
        }

        if (connectionId == null) {
            return;
        }
        ConnectionNode connectionNode = findConnectionNode(connectionId);
        if (connectionNode == null) {
            return;
        }
        getNavigator().getConnectionTree().select(connectionNode, true);
    }

    public void selectConnection(Connection3 conn) {
        selectConnection(conn == null ? null : conn.getId());
    }

    /**
     * Linear scan of the controller's top-level children. Nodes without a connection never match.
     * connectionId must not be null.
     */
    private ConnectionNode findConnectionNode(UUID connectionId) {
        for (Object child : actionHandler.getChildren()) {
            if (child instanceof ConnectionNode) {
                ConnectionNode connNode = (ConnectionNode) child;
                if (connectionId.equals(connNode.getConnection() == null ? null : connNode.getConnection().getId())) {
                    return connNode;
                }
            }
        }
        return null;
    }

    public void selectDatabase(UUID connectionId, String databaseName) {
        if (!AppSettings.getInstance().isSelectionSyncEnabled()) {
            return;
        }

        if (connectionId == null) {
            return;
        }

        ConnectionNode connectionNode = findConnectionNode(connectionId);
        if (connectionNode == null) {
            return;
        }

        DatabaseNode dbNode = connectionNode.findMember(databaseName);
        if (dbNode == null) {
            return;
        }

        getNavigator().getConnectionTree().select(dbNode, true);
    }

    public void selectDatabase(Connection3 conn, String db) {
        selectDatabase(conn == null ? null : conn.getId(),
                                 db);
    }

    // Select a member node by path
    public void selectNodeByPath(Connection3 conn, String db, String member) {
        selectNodeByPath(conn == null ? null : conn.getId(),
                         db, member);
    }

    // Select a member node by path
    public void selectNodeByPath(UUID connection, String db, String member) {
        // Selects as deep as the arguments allow: member with all three, database with connection
        // and db, otherwise the connection. A null connection selects nothing.
        if (connection == null || db == null || member == null) {
            if (connection != null && db != null) {
                selectDatabase(connection, db);
            } else {
                selectConnection(connection);
            }
        } else {
            selectMember(connection, db, member);
        }
    }

    public void selectMember(Connection3 conn, String db, String member) {
        selectMember(conn == null ? null : conn.getId(),
                                  db, member);
    }

    public void selectMember(UUID connectionId, String dbName, String nodeName) {
        if (!AppSettings.getInstance().isSelectionSyncEnabled()) {
            return;
        }

        if (connectionId == null || dbName == null || nodeName == null) {
            return;
        }

        ConnectionNode connectionNode = findConnectionNode(connectionId);
        if (connectionNode == null) {
            return;
        }

        DatabaseNode dbNode = connectionNode.findMember(dbName);
        if (dbNode == null) {
            return;
        }

        NamedItem member;
        member = dbNode.findCollection(nodeName);
        // A collection wins over a view with the same name. If neither exists, the database node
        // is selected instead.
        member = member == null ? dbNode.findView(nodeName) : member;

        if (member == null) {
            getNavigator().getConnectionTree().select(dbNode, false);
            return;
        }

        getNavigator().getConnectionTree().select(member, true);
    }

    /**
     * Falls back step by step: the connection node when the database is missing, the database node
     * when the collection is missing. When the collection has no node item, the member name itself
     * is passed to select.
     */
    public void selectChild(Connection3 conn, String db, String member) {
        if (!AppSettings.getInstance().isSelectionSyncEnabled()) {
            return;
        }

        if (conn == null || db == null || member == null) {
            return;
        }

        UUID connectionId = conn == null ? null : conn.getId();
        if (connectionId == null) {
            return;
        }
        ConnectionNode connectionNode = findConnectionNode(connectionId);
        if (connectionNode == null) {
            return;
        }

        DatabaseNode dbNode = connectionNode.findMember(db);
        if (dbNode == null) {
            getNavigator().getConnectionTree().select(connectionNode, false);
            return;
        }
        CollectionNode iNode = dbNode.findCollection(member);
        if (iNode == null) {
            getNavigator().getConnectionTree().select(dbNode, false);
            return;
        }
        CollectionNode colNode = iNode;
        getNavigator().getConnectionTree().select(null != colNode ? colNode : member, true);
    }

    public void clearSelection() {
        getNavigator().getConnectionTree().select(null, false);
    }

    private void doNothing() {
    }

    /**
     * The notification area is updated before pending tasks run, and pending tasks refresh the
     * tabs. Toolbar, menus, tree and collection tabs are updated after.
     */
    public void onLicenseChange() {
        updateNotificationArea();

        doNothing();

        runPendingTasks();

        GlobalToolbarManager.onLicenseChanged();

        getHandlers().forEach(MainMenuBuilder::rebuildIfNeeded);

        getConnectionTree().getTreeViewer().refresh();

        CollectionTabs.onLicenseChanged();
    }

    public Sidebar getNavigator() {
        return navigator;
    }

    /**
     * Only stores the flag, which isVisible returns.
     */
    public void setVisible(boolean visible) {
        this.busy = visible;
    }

    public boolean isVisible() {
        return busy;
    }

    @Override
    public boolean isMainWindow() {
        return true;
    }

    @Override
    public String getWindowId() {
            return "AppWindow";
    }

    /**
     * Sash weight arrays are boxed into lists before going into the property map. connectionsSash
     * and expandedWeights must be set before this is called.
     */
    public final AppWindowFactory buildWindowState() {
        final AppWindowFactory factory = new AppWindowFactory(this);
        final PropertyMap props = factory.getProperties();

        List<Integer> weights = Arrays.stream(connectionsSash.getWeights()).boxed().collect(Collectors.toList());
        props.put("window.openConnectionsTree.weights", weights);

        final List<Integer> expandedWeights = Arrays.stream(this.expandedWeights).boxed().collect(Collectors.toList());
        props.put("window.openConnectionsTree.expandedWeights", expandedWeights);

        props.put("window.openConnectionsTree.treeViewWeights", navigator.getSplitWeights());

        props.put("window.openConnectionsTree.collapsed", navigator.isCollapsed());

        props.put("window.taskBar.minimized", navigator.isOperationsHidden());

        props.put("window.taskBar.poppedOut", false);

        return factory;
    }

    @Override
    public PropertyBag getState() {
        // Every call builds a new factory from the current layout.
        final AppWindowFactory factory = buildWindowState();
        return factory;
    }
}
