package t3.eldanex.gui;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.core.ResolvedConnection;
import t3.eldanex.gui.aggregation.AggregationComposite;
import t3.eldanex.gui.buckets.BucketTab;
import t3.eldanex.gui.detail.DetailTab;
import t3.eldanex.gui.history.CollectionHistoryTab;
import t3.eldanex.gui.index.IndexChangeNotifier;
import t3.eldanex.gui.index.IndexEventType;
import t3.eldanex.gui.index.IndexManagerView;
import t3.eldanex.gui.intellishell.tab.IntelliShellScriptTab;
import t3.eldanex.gui.mapreduce.MapReduceTab;
import t3.eldanex.gui.migrationfromsql.MigrationFromSqlTab;
import t3.eldanex.gui.migrationtosql.MigrationToSqlTab;
import t3.eldanex.gui.output.OutputPanel;
import t3.eldanex.gui.reschema.ReschemaSource;
import t3.eldanex.gui.reschema.ReschemaTab;
import t3.eldanex.gui.reschema.UnitNameValidator;
import t3.eldanex.gui.reschema.model.UnitInputModel;
import t3.eldanex.gui.resources.Sidebar;
import t3.eldanex.gui.storedfunctions.ItemPanel;
import t3.schedule.ScheduledTask;
import t3.sqlnosql.config.ConnectionSettings;
import jdbc.JdbcSession;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.FutureUtils;
import t3.utils.state.CopyOperation;
import t3.utils.analytics.ActivityLogger;
import t3.utils.collectionview.CollectionTabBase;
import app.utils.connman.ConnectDialogFactory;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionListener;
import app.utils.connman.ConnectionSource;
import app.utils.connman.ProductLicense;
import app.utils.connman.ViewInfo;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.ConnectionBoundEditor;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.ao.tabs.PrimaryTabComposite;
import t3.utils.ao.tabs.TabContent;
import t3.utils.ao.tabs.TabManager;
import t3.utils.export.jsonimport.CollectionImportTab;
import t3.utils.export.jsonimport.JsonImportTab;
import t3.utils.export.jsonimport.ResultTab;
import t3.utils.export.jsonimport.TransferTab;
import t3.utils.export.f.sqlimport.SqlImportTab;
import t3.utils.export.source.ConnectedScriptSource;
import t3.utils.export.source.ScriptSource;
import t3.utils.export.dialog.ExportFormat;
import t3.utils.export.incremental.ExportTab;
import t3.utils.gui.pages.PageDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.lookup.ConnectionResolver;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.FunctionItem;
import t3.utils.opentree.IndexNode;
import t3.utils.opentree.NamedItem;
import t3.utils.opentree.ViewNode;
import t3.utils.opentree.ViewSource;
import t3.utils.opentree.folders.ConnectionHost;
import t3.utils.opentree.folders.GroupNode;
import t3.utils.settings.AppSettings;

/**
 * Opens the editor tabs of the main window inside dock tab folders and keeps open tabs and the
 * connection tree in step when tree items are removed or changed.
 */
public final class AppWindow implements CopyOperation {

	private PrimaryTabComposite tabHost;
	final Shell parentShell;
    Sidebar navigator;
	private OutputPanel notificationArea;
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
	 * The tab is added unselected and handed to DetailTab.create, which receives the tab itself,
	 * so no setControl call is made here.
	 */
	private DetailTab openDetailTab(String kind, Connection3 connection, String databaseName, String collectionName, String id) {
		DockTabFolder folder = tabHost.getFocusedFolder();

		DTabItem tab = tabHost.addTab(folder, false);
		DetailTab tabControl = DetailTab.create(folder, this, connection, databaseName, collectionName, id, tab);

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
        DTabItem tab = owner.addTabAt(folder, -1, false);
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
        DTabItem tab = owner.addTabAt(folder, index, false);
        tab.setShowClose(true);
        owner.selectTab(tab);
        ResultTab control = ResultTab.create(folder, 
            tab, job.getConfiguration().getConnection(), job, job.getResult());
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
		applyExportViewState(getShell());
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
			ResolvedConnection missing = (ResolvedConnection) new ConnectionResolver(
				AppSettings.getInstance()).resolve(
						getShell(), csn.getConfig()).get();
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
				tabControl.addSource(scriptSource);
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
        applyMigrationViewState(getShell());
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

        MigrationToSqlTab tabControl = MigrationToSqlTab.create(folder, tab, connection, collectionSources);
		tab.setControl(tabControl);
        owner.selectTab(tab);
        // The reload is deferred until the tab has its control and is selected, instead of running
        // while the tab is being built.
        WidgetUtils.runIfAlive(tabControl, (Runnable) () -> tabControl.reload());
        applyMigrationViewState(getShell());
        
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
        ConnectionBoundEditor editor = getActiveEditor(owner);
        ConnectionTree connectionTree = navigator.getConnectionTree();
        // falls back to the connection tree when no suitable tab is active
        if (connectionTree.hasFocus() || preferTreeSelection || editor == null
                || isRestrictedName(editor.getDatabaseName()) || isRestrictedName(editor.getDefaultCollectionName())) {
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
                collectionTab.getQuery(), collectionTab.getSort(), "" + collectionTab.getLimit());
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
        navigator.getConnectionTree().openSearch(port);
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
        if (!connection.hasServerVersion() && !confirmForConnection(folder.getOwner().getShell(), connection, "Search Screen")) {
            return;
        }
        ActivityLogger.INSTANCE.logOpenedSearchTab();
        createSearchTab(folder, databaseName, collectionName, connection);
	}

	/**
	 * Only the first selected tree item is used. An empty selection returns null.
	 */
	public ItemPanel openSelectedStoredFunctions() {
		TreeItem[] selection = navigator.getConnectionTree().getSelectedItems();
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
        tab.setKey(Connection3.createKey(connection, databaseName, collectionName, ObjectKind.BUCKET));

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

            for (TabManager owner : (Collection<TabManager>) TabManager.getAllManagers()) {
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
            getConnectionTree().reloadDatabase(database);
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
                    getConnectionTree().reloadCollection(collectionNode);
                } else {
                    ViewNode node = ch.getDatabase().getViewNode("system.buckets." + ch.getName());
                    getConnectionTree().reloadCollection(node);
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
}
