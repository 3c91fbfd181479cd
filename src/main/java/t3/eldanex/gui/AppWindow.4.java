package t3.eldanex.gui;

import com.google.common.base.Strings;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.backend.history.store.HistoryStoreException;
import t3.eldanex.gui.currentops.CurrentOperationsTab;
import t3.eldanex.gui.gridfs.GridFsTab;
import t3.eldanex.gui.history.CollectionHistoryTab;
import t3.eldanex.gui.index.IndexManagerView;
import t3.eldanex.gui.query.QueryManagerTab;
import t3.eldanex.gui.resources.Sidebar;
import t3.eldanex.gui.roles.RolesTab;
import t3.eldanex.gui.stats.AllStatsFactory;
import t3.eldanex.gui.stats.CollectionStatsFactory;
import t3.eldanex.gui.stats.DatabaseStatsFactory;
import t3.eldanex.gui.stats.IndexPropertiesTab;
import t3.eldanex.gui.stats.ServerInfoTab;
import t3.eldanex.gui.stats.ServerStatusChartsTab;
import t3.eldanex.gui.stats.ServerStatusTab;
import t3.eldanex.gui.stats.StatsTab;
import t3.eldanex.mongodb.app.AppController;
import t3.schedule.ui.TasksTab;
import t3.utils.AppInfo;
import t3.utils.CopyCanceledException;
import t3.utils.Feature;
import t3.utils.analytics.ActivityLogger;
import app.utils.connman.Connection3;
import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionException;
import app.utils.connman.ViewInfo;
import app.utils.connman.ConnectionManager;
import t3.utils.connman.hosts.HostPort;
import app.utils.connman.ServerVersion;
import t3.utils.docking.WidgetUtils;
import t3.utils.ao.tabs.ConnectionBoundEditor;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.ao.tabs.PrimaryTabComposite;
import t3.utils.ao.tabs.TabManager;
import t3.utils.export.TargetMode;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.opentree.GridFsBucketNode;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.DataSourceNode;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.IndexNode;
import t3.utils.opentree.RoleItem;
import t3.utils.opentree.ViewSource;
import t3.utils.opentree.folders.ConnectionHost;
import t3.utils.opentree.folders.GroupNode;
import t3.utils.settings.AppSettings;
import t3.utils.state.CopyOperation;

/**
 * Main window actions for the connection tree and the editor tabs. Most actions read only the
 * first selected tree item and return null or do nothing when the tree selection is empty.
 */
public final class AppWindow implements CopyOperation {
	final Shell parentShell;
	private AppController actionHandler;
	private PrimaryTabComposite tabHost;
	Sidebar navigator;
	private boolean busy;

	void handleCollectionSelection() {
		List<CollectionNode> rv = this.navigator.getConnectionTree().getSelectedCollections();
		this.actionHandler.handleCollections(rv);
	}

	void handleDatabaseSelection() {
		List<DatabaseNode> rv = this.navigator.getConnectionTree().getDatabasesOfSelection();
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
		if (connTree.getDatabasesSelectionState().active) {
			deleteDatabases();
		} else if (connTree.getCollectionsSelectionState().active) {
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

		ConnectionBoundEditor connBoundEditor = findActiveEditor(this.tabHost);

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

		DTabItem tab = editorTabs.createTab(dockFolder, false);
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

		DTabItem tab = editorTabs.createTab(dockFolder, false);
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
		addTab("Server Status Charts", statsTab);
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
		statsTab.addDisposeListener(new ServerStatusDisposeListener(this, conn, hostPort));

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
		GridFsTab tab = createGridFsTab(dbName, bucketName, conn);
		tab.setDatabaseName(dbName);
		tab.setBucketName(bucketName);
		tab.initialize();
		tab.load();
	}

	void deleteCollections() {
		List<CollectionNode> rv = this.navigator.getConnectionTree().getSelectedCollections();
		this.actionHandler.deleteNodes(rv);
	}

	void deleteDatabases() {
		List<DatabaseNode> sel = this.navigator.getConnectionTree().getSelectedDatabases();
		this.actionHandler.deleteNodes(sel);
	}

	/**
	 * Drops the selected GridFS buckets after one confirmation. Each bucket's .files and .chunks
	 * collection nodes are collected first, so the controller can be told about them after the
	 * drop. Either one may be absent.
	 */
	void dropBuckets() {
		List<CollectionNode> toDo = new ArrayList<>();

		List<GridFsBucketNode> buckets = this.navigator.getConnectionTree().getSelectedBuckets();
		for (GridFsBucketNode bucket : buckets) {
			DatabaseNode dbNode = bucket.getDatabase();
			if (dbNode == null) {
				continue;
			}
			CollectionNode colNode1 = dbNode.findCollection(bucket.getName() + ".files");
			CollectionNode colNode2 = dbNode.findCollection(bucket.getName() + ".chunks");

			if (colNode1 != null) {
				toDo.add(colNode1);
			}

			if (colNode2 != null) {
				toDo.add(colNode2);
			}

		}
		// Checked after the loop, so an empty selection returns here with nothing dropped and no
		// dialog shown.
		if (buckets.isEmpty()) {
			return;
		}
		// The first bucket's connection is used only to name the server in the dialog. Each bucket
		// is dropped through its own connection.
		Connection3 conn = ((GridFsBucketNode) buckets.get(0)).getConnection();
		if (conn == null) {
			return;
		}

		int mbResult;
		if (buckets.size() == 1) {
			mbResult = MessageDialogs.open(getShell(), "Drop Bucket", "Drop bucket\n" + ((GridFsBucketNode) buckets.get(0)).getDatabaseName() + "." + ((GridFsBucketNode) buckets.get(0)).getName() + "\non\n" + conn.getConnectionName() + " ?\n\nThis operation cannot be undone.",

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

		buckets.forEach(bucket -> {
			bucket.getConnection().dropBucket(bucket.getDatabaseName(), bucket.getName());
			bucket.remove();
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

			getConnectionTree().getClipboard().clear();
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
					throw new Exception("Not supported CopyMode: " + exportTarget.getMode().toLongDescription());
				}
			}

		} catch (CopyCanceledException e1) {
			return;
		} catch (Exception e) {
			MessageDialogs.showError(this.parentShell, "Process failed.", e);
		}
	}
}
