package t3.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

import t3.aggregation.ui.AggregationPanel;
import t3.eldanex.gui.aggregation.AggregationComposite;
import t3.eldanex.gui.chart.ChartEditor;
import t3.eldanex.gui.collections.CollectionLister;
import app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.DataMaskingTab;
import t3.eldanex.gui.filter.FilterEditor;
import t3.eldanex.gui.index.IndexManagerView;
import t3.eldanex.gui.indexpanel.IndexPanel;
import t3.eldanex.gui.migrationtosql.MigrationToSqlTab;
import t3.eldanex.gui.outline.OutlinePanel;
import t3.eldanex.gui.preview.PreviewPanel;
import t3.eldanex.gui.editor.QueryBuilderPanel;
import t3.eldanex.gui.intellishell.tab.IntelliShellScriptTab;
import t3.eldanex.gui.report.NewReportDialog;
import t3.eldanex.gui.schema.DashboardPanel;
import t3.eldanex.gui.schema.SchemaPanel;
import t3.eldanex.gui.scripting.ScriptPanel;
import t3.eldanex.gui.sqltab.SqlTabPanel;
import t3.eldanex.gui.stats.StatsView;
import t3.eldanex.gui.tabsupport.TabSupport;
import t3.eldanex.gui.validation.ValidatorPanel;
import t3.eldanex.gui.locked.WelcomeTabBase;
import t3.eldanex.gui.workspace.Navigator;
import t3.eldanex.mongodb.app.AppController;
import t3.output.format.Formatter;
import t3.output.format.Renderer;
import t3.reports.ReportSource;
import t3.reports.model.Report;
import app.solrinia.analysis.AnalysisTab;
import t3.reports.ui.ReportDispatcher;
import t3.utils.DocumentFormatter;
import t3.utils.ErrorMessages;
import t3.utils.Feature;
import t3.utils.FeatureGate;
import t3.utils.analytics.ActivityLogger;
import app.utils.connman.Connection3;
import app.utils.connman.ViewInfo;
import t3.utils.docsview.CopyOperation;
import t3.utils.docsview.DocsProvider;
import t3.utils.export.incremental.ExportTab;
import t3.utils.export.jsonimport.CollectionImportTab;
import t3.utils.export.tabs.CsvImporter;
import t3.utils.export.tabs.ExcelExporter;
import t3.utils.export.tabs.ExportWriter;
import t3.utils.export.tabs.XmlExporter;
import t3.utils.export.f.sqlimport.SqlImportTab;
import t3.utils.gui.dialogs.CollectionChooserDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.help.HelpPanel;
import t3.utils.query.QueryContext;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsRegistry;
import t3.utils.tasks.ProgressTask;
import t3.utils.tasks.TaskOption;
import t3.utils.tasks.TaskRunner;
import t3.utils.tasks.view.LogPanel;
import t3.utils.tasks.view.TaskManager;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.DataSourceNode;
import t3.utils.opentree.ViewSource;
import t3.utils.opentree.folders.CollectionsFolder;
import t3.utils.opentree.folders.ConnectionHost;
import t3.utils.opentree.folders.ViewsFolder;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ui.tabs.CollectionContext;
import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.ao.tabs.TabManager;
import t3.utils.ao.tabs.PrimaryTabComposite;
import t3.utils.window.WindowHost;

// one GUI window of the application
public final class AppWindow implements WindowHost {

    private static final String LAST_LANGUAGE_KEY = "lastSelectedLanguage";
    final Shell parentShell;
    private Navigator navigator;
    private AppController actionHandler;
    private ReportDispatcher notifier;
    private PrimaryTabComposite tabHost;
    /**
     * While true, the active tab's collection is ignored and the connection tree selection is used
     * instead.
     */
    private boolean busy;

     private void copyViews(final List<ViewSource> list, final DatabaseNode targetDatabase, final PasteContext replyReceiver) {
        if (list == null) {
            return;
        }
        // normalize all names
        List<ViewCopyPair> src2trgNames = new ArrayList<>();
        Connection3 targetServer = targetDatabase.getServer();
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
        Connection3 sourceServer = sourceDatabase.getServer();
        TaskRunner taskRunner = navigator.getTaskRunner();
        final ProgressTask copyTask = taskRunner.newTask()
            .parent((ProgressTask) (replyReceiver.hasParentTask() ? replyReceiver.getParentTask() : replyReceiver.getActiveTask()).orElse(null))
            .titlePrefix("Copy Views - ")
            .withOptions(TaskOption.PROGRESS_IN_TITLE)
            .withDescription(
                new StyledString("Source DB: ").append(sourceDatabase.getStyledLabel()).append(" @ ").append(sourceServer.getConnectionSettings().getName()),
                new StyledString("Target DB: ").append(targetDatabase.getStyledLabel()).append(" @ ").append(targetServer.getConnectionSettings().getName()))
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
            CopyOperation copyOp = actionHandler.getViewCopier().copyView(sd.sourceView.getViewDefinition(), subCopytask, targetServer, targetDatabase.getName(), sd.targetName);

            // link subtask and parent task
            subCopytask.addOperation(copyOp);
            copyTask.addOperation(copyOp);
        }
        navigator.getTaskManager().addTask(copyTask);
        
        // refresh views
        refreshViews();
    }
     
    void addView() {
        TreeItem[] selDbNode = navigator.getConnectionTree().getSelectedItems();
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
        
        CollectionChooserDialog dlg = new CollectionChooserDialog(getShell(), database.getServer(), database.getName(), "Add View", "Please enter the collection you want to create a view on:", false);
        if (dlg.open() != Window.OK) {
            return;
        }
        List<String> colls = dlg.getSelectedCollections();
        // A view is built on exactly one collection. Any other count silently cancels.
        if (colls.size() != 1) {
            return;
        }
        openCreateView(database.getServer(), database.getName(), colls.get(0));
    }

    void createReport() {
        TreeItem[] selDbNode = navigator.getConnectionTree().getSelectedItems();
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

        NewReportDialog dlg = new NewReportDialog(getShell(), database.getServer(), database.getName());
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
        t.refreshNode(s, db, root, nodeName); 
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
        TreeItem[] selColNode = navigator.getConnectionTree().getSelectedItems();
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

    void deleteItem() {
        TreeItem[] selNode = navigator.getConnectionTree().getSelectedItems();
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
        List<DataSourceNode> selNodeList = navigator.getConnectionTree().getSelectedNodes();
        // An empty or invalid selection leaves everything untouched.
        if (selNodeList.isEmpty() || ConnectionTree.hasInvalidSelection(selNodeList)) {
            return;
        }
        actionHandler.deleteNodes(selNodeList);
    }

    void setLogIndexHidden(final boolean doHide) {
        List<DataSourceNode> selNodeList = navigator.getConnectionTree().getSelectedNodes();
        if (selNodeList.isEmpty() || ConnectionTree.hasInvalidSelection(selNodeList)) {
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
        CollectionContext t = getActiveCollectionContext(tabHost);
        if ((t != null) && (!busy)) {
            t.getServer();
            t.getDatabaseName();
            t.getCollectionName();
        } else {
            TreeItem[] selNodes = navigator.getConnectionTree().getSelectedItems();
            if ((selNodes != null) && (selNodes.length != 0)) {
                Object obj = selNodes[0].getData();
                // Only server, database and collection nodes are reloaded with their own server.
                // Every other case falls through to a reload with no server and no node.
                if ((obj instanceof ConnectionNode)
                        || (obj instanceof DatabaseNode)
                        || (obj instanceof CollectionNode)) {
                    DataSourceNode treeNode = (DataSourceNode) obj;
                    reloadNode(treeNode.getServer(), treeNode, tabHost.getFocusedFolder());
                    return;
                }
            }
        }
        // nothing reloadable is selected
        reloadNode((Connection3) null, (DataSourceNode) null, tabHost.getFocusedFolder());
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

        CollectionContext t = getActiveCollectionContext(tabHost);
        // The active tab is used only when it is a collection tab, the window isn't busy, the
        // collection name is valid and a server is set. Otherwise the first selected tree item
        // decides.
        if ((t == null) || (busy) || (isInvalidName(t.getCollectionName())) || (t.getServer() == null)) {
            // use the selection in the connection tree
            ConnectionTree treeNav = navigator.getConnectionTree();
            TreeItem[] selNodes = treeNav.getSelectedItems();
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
                    connDef = ReportSource.forView(extObj.getServer(), true, extObj.getDatabaseName(), extObj.getName());
                } else {
                    connDef = ReportSource.forCollection(extObj.getServer(), true, extObj.getDatabaseName(), extObj.getName());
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
            name.append(Connection3.createNamespace(root.getServer(), root.getDatabaseName(), connDef.getCollectionName()).getFullName());
        } else {
            name.append(connDef.getCollectionName());
        }
        openSchemaTab(name, connDef).setFocus();
    }

    // makes sure the views or collections of the report's database are loaded before the report is opened
    private void loadAndOpenReport(final Report report, final String name, final TabManager actionTabFolder) {
        ReportSource analysis = report.getSource();
        final Connection3 s = analysis.getServer().get();
        if (analysis.isView()) {
            // A non-null result opens the report at once. Otherwise the callback opens it later on
            // the display thread, whatever throwable it receives, so a failed load still tries to
            // open and then reports the missing view or collection.
            if (s.loadViews(analysis.getDatabaseName(), (final Throwable ex) -> {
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
            wp.setDatabaseName(report.getDatabaseName());
            wp.setCollectionName(report.getCollectionName());
            wp.setReportName(name);
            // A Document query is shown as JSON, any other non-null query as its toString(), and a
            // missing query as the empty filter "{}".
            if (report.getQuery() instanceof Document) {
                wp.setQuery(DocumentFormatter.toJson((Document) report.getQuery()));
            } else if (report.getQuery() != null) {
                wp.setQuery(report.getQuery().toString());
            } else {
                wp.setQuery("{}");
            }
            // Runs the first page (offset 0) with the connection's page size, or the default page
            // size when there is no connection.
            if (s != null) {
                wp.execute(s.getConnectionSettings().getPageSize(), 0);
            } else {
                wp.execute(AppSettings.getInstance().getPageSize(), 0);
            }
        } else {
            List<String> allCollections = s.getCollectionNames(analysis.getDatabaseName(), true);
            // The collection must still exist on the server by exact name. If it doesn't, only an
            // error is shown.
            if (allCollections.stream().filter(cn -> Objects.equals(cn, analysis.getCollectionName())).findFirst().isPresent()) {
                final CollectionTab wp = openCollectionTab(actionTabFolder, report.getDatabaseName(), report.getCollectionName(), analysis.getServer().get());
                wp.setDatabaseName(report.getDatabaseName());
                wp.setCollectionName(report.getCollectionName());
                wp.setReportName(name);
                if (report.getQuery() instanceof Document) {
                    wp.setQuery(DocumentFormatter.toJson((Document) report.getQuery()));
                } else if (report.getQuery() != null) {
                    wp.setQuery(report.getQuery().toString());
                } else {
                    wp.setQuery("{}");
                }
                if (s != null) {
                    wp.execute(s.getConnectionSettings().getPageSize(), 0);
                } else {
                    wp.execute(AppSettings.getInstance().getPageSize(), 0);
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

    PreviewPanel getPreviewPanel(final TabManager part) {
        return part.getContentOfType(PreviewPanel.class);
    }

    CollectionLister getCollectionLister(final TabManager part) {
        return part.getContentOfType(CollectionLister.class);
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

    HelpPanel getHelpPanel(final TabManager part) {
        return part.getContentOfType(HelpPanel.class);
    }

    protected DocsProvider findDocsProvider(final TabManager part) {
        final CollectionTab2 query = getQueryPanel(part);
        final PreviewPanel preview = getPreviewPanel(part);
        final CollectionLister collection = getCollectionLister(part);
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
        return navigator.getTaskRunner();
    }

    public TaskManager getTaskManager() {
        return navigator.getTaskManager();
    }

    public void refreshViews() {
        navigator.refreshViews();
    }

    public void reloadLayout() {
        navigator.reloadLayout();
    }

    public Optional getCurrentSession() {
        return navigator.getCurrentSession();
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
        tree.setEnabledState(isEnabled);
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
    
}
