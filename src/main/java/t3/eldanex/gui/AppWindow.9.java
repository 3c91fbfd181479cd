package t3.eldanex.gui;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.common.license.NotificationUpdater;
import t3.common.license.account.LicenseCheck;
import t3.compare.sync.CompareSyncComposite;
import t3.compare.sync.ComparisonHandler;
import t3.eldanex.gui.aggregation.AggregationComposite;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingJob;
import t3.eldanex.gui.editor.LoadCanceledException;
import t3.eldanex.gui.editor.QueryBuilderPanel;
import t3.eldanex.gui.editor.ShellMode;
import t3.eldanex.gui.script.model.ScriptJob;
import t3.eldanex.gui.script.model.ScriptJobUnit;
import t3.eldanex.gui.history.CollectionTabs;
import t3.eldanex.gui.mapreduce.MapReduceComposite;
import t3.eldanex.gui.notices.MessageKey;
import t3.eldanex.gui.notifications.Notification;
import t3.eldanex.gui.notifications.NotificationFactory;
import t3.eldanex.gui.notifications.OutputPanel;
import t3.eldanex.gui.reschema.ReschemaJob;
import t3.eldanex.gui.resources.Sidebar;
import t3.eldanex.gui.search.SearchTabs;
import t3.eldanex.gui.sqltab.SqlTabPanel;
import t3.eldanex.mongodb.app.AppController;
import t3.schema.JGTarget;
import app.solrinia.analysis.AnalysisTab;
import t3.schema.explorer.SchemaNotifier;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.PropertyMap;
import t3.utils.TreeItemFinder;
import t3.utils.analytics.ActivityLogger;
import t3.utils.codegen.shell.ShellCodeGenerator;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ProgressDialog;
import app.utils.connman.ConnectionSource;
import app.utils.connman.LockState;
import app.utils.connman.ProductLicense;
import t3.utils.connman.hosts.HostPort;
import t3.utils.docking.LicensePopup;
import t3.utils.docking.SplitPane;
import t3.utils.docking.TabContext;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.ConnectionBoundEditor;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.ao.tabs.PrimaryTabComposite;
import t3.utils.ao.tabs.TabManager;
import t3.utils.export.ExportJob;
import t3.utils.export.ExportSource;
import t3.utils.export.file.FileExportUnit;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.jobs.options.DefaultJobOptions;
import t3.utils.jobs.options.JobOptions;
import t3.utils.migration.MigrationJob;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.DataSourceNode;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.NamedItem;
import t3.utils.opentree.ReplicaMemberNode;
import t3.utils.querymodel.ast.QueryNode;
import t3.utils.settings.AppSettings;
import t3.utils.shell.ShellSettings;
import t3.utils.shell.ShellSource;
import t3.utils.sqlexport.SqlExportJob;
import t3.utils.ssh.SshConnectException;
import t3.utils.state.PropertyBag;
import t3.utils.state.WindowStateProvider;

public final class AppWindow
    implements WindowStateProvider {

    final Shell parentShell;
    /**
     * Insertion-ordered set: tasks run in the order they were added, and adding an equal Runnable
     * twice keeps a single entry.
     */
    private final Set<Runnable> pendingActions = new LinkedHashSet<>();
    private AppController actionHandler;
    private SchemaNotifier notifier;
    private boolean busy;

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

        List<ProductLicense> licenses = ProductLicense.getInstance().getLicenses();
        Notification alert = NotificationFactory.createOracleChangeNotification();
        if (licenses.stream().noneMatch(lic -> lic.getDatabaseType().isOracle())) {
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
            DTabItem tabItem = tabFolderInAuxiliaryWindow == null ? tabManager.createTab(tabFolder) : null;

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
        DTabItem tabItem = tabManager.createTab(tabFolder);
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
        return new QueryBuilderExporter(this);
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
        StyledString text, JGTarget target) {

        ActivityLogger.INSTANCE.logOpenedSolriNia();

        final DockTabFolder tabFolder = tabHost.getFocusedFolder();

        AnalysisTab viewComposite = AnalysisTab.create(tabFolder, notifier, target);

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
        AppWindow.getInstance().getAppController().reloadModel();

        for (DTabItem tab : getAllTabs()) {
            if (tab.getTabControl().isDisabled()) {
                ConnectionBoundEditor component = (ConnectionBoundEditor) tab.getTabControl();
                if (component.getConnection() == null && Objects.equals(component.getConnectionId(), cnn.getId())) {
                    component.attachToTab();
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
     * config points at the member's host and keeps the member's color plus the original folder and
     * tags.
     */
    public void openReplicaMemberConnection() {
        TreeItem[] selectedItems = navigator.getConnectionTree().getSelectedItems();

        if (selectedItems == null || selectedItems.length != 1) {
            return;
        }

        final Object item = selectedItems[0].getData();
        if (item instanceof ReplicaMemberNode) {
            ReplicaMemberNode member = (ReplicaMemberNode) item;

            ConnectionConfig origConn = member.getConfig();
            HostPort hostPort = new HostPort(member.getAddress());

            ConnectionConfig connConfig = origConn.copyForHost(hostPort);
            connConfig.getAppearance().setColor(member.getColor());
            connConfig.setFolder(member.getConfig().getFolder());
            connConfig.getTags().copyFrom(member.getConfig().getTags());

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

    private Timer licenseTimer;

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
        navigator.refreshTasks();
    }

    // Data Masking apply
    public void applyDataMasking(DataMaskingJob job, List overrides,
                                 boolean isBackground) {
        actionHandler.getDataMaskingManager().start(job, overrides, isBackground);
        navigator.refreshTasks();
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
        navigator.refreshTasks();
    }

    public void runSqlExport(SqlExportJob rdbmsExport, boolean isBackground) {
        final SqlExportJob sqlExportJob = rdbmsExport;
        actionHandler.getSqlMigrationManager().startSqlExport(sqlExportJob, isBackground);
        navigator.refreshTasks();
    }

    // Run migration job
    public void runMigration(MigrationJob job, boolean isBackground) throws Exception {

        actionHandler.getSqlMigrationManager()
            .startMigration(job.getConfiguration(), job, isBackground);
        navigator.refreshTasks();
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
        tabHost.refreshQuickstart();
    }

    public void undoQuickstart() {
        tabHost.undoQuickstart();
    }

    public void redoQuickstart() {
        tabHost.redoQuickstart();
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

    private SplitPane connectionsSash;
    private int[] expandedWeights;
    Sidebar navigator;
    private OutputPanel notificationArea;

    private PrimaryTabComposite tabHost;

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

        props.put("window.openConnectionsTree.treeViewWeights", navigator.getTreeViewWeights());

        props.put("window.openConnectionsTree.collapsed", navigator.isCollapsed());

        props.put("window.taskBar.minimized", navigator.isTaskBarMinimized());

        props.put("window.taskBar.poppedOut", navigator.isTaskBarPoppedOut());

        return factory;
    }

    @Override
    public PropertyBag getState() {
        // Every call builds a new factory from the current layout.
        final AppWindowFactory factory = buildWindowState();
        return factory;
    }
}
