package app.eldanex.gui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.listeners.ConnectionTreeListener;
import t3.eldanex.gui.panels.ItemPanel;
import t3.utils.AppInfo;
import t3.utils.DragPayloadType;
import t3.utils.Feature;
import t3.utils.Platform;
import t3.utils.TreeDragSourceListener;
import t3.utils.analytics.ActivityLogger;
import app.utils.connman.Connection3;
import t3.utils.docking.TreeExpansion;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.HoverPopup;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.theming.Theme2;
import t3.utils.opentree.BaseTreeView;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.DataSourceNode;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.FunctionItem;
import t3.utils.opentree.folders.FunctionsFolder;
import t3.utils.opentree.GridFsBucketNode;
import t3.utils.opentree.IndexNode;
import t3.utils.opentree.IndexTargetNode;
import t3.utils.opentree.IndexGroupNode;
import t3.utils.opentree.TreeData;
import t3.utils.opentree.ReplicaSetNode;
import t3.utils.opentree.RoleItem;
import t3.utils.opentree.ReplicaMemberNode;
import t3.utils.opentree.UserItem;
import t3.utils.opentree.ViewNode;
import t3.utils.opentree.ViewSource;
import t3.utils.opentree.folders.BucketsFolder;
import t3.utils.opentree.folders.CollectionsFolder;
import t3.utils.opentree.folders.ConnectionHost;
import t3.utils.opentree.folders.SystemCollectionsFolder;
import t3.utils.opentree.folders.ViewsFolder;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingKey;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutBinder;
import t3.utils.shortcuts.ShortcutRegistry;
import t3.utils.state.JsonReader;
import t3.utils.state.ParamMap;
import t3.utils.state.PersistentComponent;
import t3.utils.state.PropertyBag;

// Tree of the open connections: keyboard shortcuts, the hover stats popup, copy and paste
// of tree nodes, and opening collections, views and editors for the selection.
public final class ConnectionTree extends BaseTreeView implements PersistentComponent {

	private void onTreeEvent(Event event) {
		closeStatsPopup();
		// Repainting runs the PaintItem listener again, so annotation icons are redrawn.
		tree.redraw();
	}

	private ShortcutRegistry buildShortcuts() {
		// Some actions are bound several times. The when predicates, mostly on the type of the
		// first selected node, decide which handler applies.
		ShortcutRegistry shortcuts = new ShortcutRegistry();
		// Drop
		shortcuts.bind(Action2.MAIN_MENU_COLLECTION_DROP)
			.when(() -> getFirstSelected() instanceof CollectionNode)
			.then(appWindow::deleteCollections);
		shortcuts.bind(Action2.MAIN_MENU_COLLECTION_DROP)
			.when(() -> getFirstSelected() instanceof ViewSource)
			.then(appWindow::deleteDatabases);
		shortcuts.bind(Action2.MAIN_MENU_DATABASE_DROP)
			.when(() -> getFirstSelected() instanceof DatabaseNode)
			.then(appWindow::handleDatabaseSelection);
		shortcuts.bind(Action2.MAIN_MENU_INDEX_DROP)
			.when(() -> getFirstSelected() instanceof IndexNode)
			.then(appWindow::deleteSelectedNodes);
		shortcuts.bind(Action2.MAIN_MENU_GRIDFS_DROP)
			.when(() -> getFirstSelected() instanceof GridFsBucketNode)
			.then(appWindow::dropBuckets);

		// Clear Collection
		shortcuts.bind(Action2.MAIN_MENU_COLLECTION_CLEAR).then(this::clearCollection);

		// Refresh
		shortcuts.bind(Action2.CONNECTION_TREE_REFRESH_ALL).then(this::collapseSelected);
		shortcuts.bind(Action2.CONNECTION_TREE_REFRESH_SELECTED_ITEM).then(() -> {
			// Only the first option that is set is used, checked in the order E, F, G, H.
			DisplayOptions state = getContextMenuState();
			if (state.optionE) {
				expandSelected();
			} else if (state.optionF) {
				refreshSelectedNode();
			} else if (state.optionG) {
				refreshSelectedChildren();
			} else if (state.optionH) {
				refreshSelectedParent();
			}
		});
		// Copy Databases
		shortcuts.bind(Action2.MAIN_MENU_DATABASE_COPY_DATABASES)
			.when(() -> getFirstSelected() instanceof DatabaseNode && getDatabaseMenuState().optionL)
			.then(this::copyDatabases);

		// Copy Collection
		shortcuts.bind(Action2.MAIN_MENU_COLLECTION_COPY)
			.when(() -> getFirstSelected() instanceof CollectionsFolder
						&& buildDatabaseState().optionK)
			.then(this::copyCollectionGroup);
		shortcuts.bind(Action2.MAIN_MENU_GRIDFS_COPY)
			.when(() -> getFirstSelected() instanceof BucketsFolder
						&& buildBucketState().optionK)
			.then(this::copyBucketGroup);
		shortcuts.bind(Action2.MAIN_MENU_COLLECTION_COPY)
			.when(() -> getFirstSelected() instanceof ViewsFolder
						&& buildCollectionState().optionK)
			.then(this::copyViews2);
		shortcuts.bind(Action2.MAIN_MENU_COLLECTION_COPY)
			.when(() -> getFirstSelected() instanceof ViewNode && getFunctionMenuState().optionK)
			.then(this::copySystemCollections);

		shortcuts.bind(Action2.MAIN_MENU_COLLECTION_COPY)
			.when(() -> getFirstSelected() instanceof CollectionNode
						&& getCollectionMenuState().optionK)
			.then(this::copyCollections);
		shortcuts.bind(Action2.MAIN_MENU_COLLECTION_COPY)
			.when(() -> getFirstSelected() instanceof ViewSource
						&& getViewMenuState().optionK)
			.then(this::copyViews);
		// Copy Index, Bucket, Name
		shortcuts.bind(Action2.MAIN_MENU_INDEX_COPY)
			.when(() -> getFirstSelected() instanceof IndexNode && buildIndexState().optionK)
			.then(this::copyIndexes);
		shortcuts.bind(Action2.MAIN_MENU_GRIDFS_COPY)
			.when(() -> getFirstSelected() instanceof GridFsBucketNode
						&& getBucketMenuState().optionK)
			.then(this::copyBuckets);
		shortcuts.bind(Action2.CONNECTION_TREE_COPY_NAME).then(this::copyNames);
		// Paste
		shortcuts.bind(Action2.MAIN_MENU_DATABASE_PASTE_DATABASES).then(this::pasteItems);
		// Disconnect
		shortcuts.bind(Action2.CONNECTION_TREE_DISCONNECT).then(this::refreshMenuItems);

		// Expand / Collapse hierarchy
		shortcuts.bind(Action2.GENERAL_EXPAND).then(() -> TreeExpansion.expand(treeViewer, false));
		shortcuts.bind(Action2.GENERAL_EXPAND_RECURSIVELY).then(() -> TreeExpansion.expand(treeViewer, true));
		shortcuts.bind(Action2.GENERAL_COLLAPSE).then(() -> TreeExpansion.collapse(treeViewer, false));
		shortcuts.bind(Action2.GENERAL_COLLAPSE_RECURSIVELY).then(() -> TreeExpansion.collapse(treeViewer, true));

		// Edit Index
		shortcuts.bind(Action2.MAIN_MENU_INDEX_EDIT)
			.when(() -> getFirstSelected() instanceof IndexNode)
			.then(appWindow::closeSelectedIndex);
		return shortcuts;
	}

	/**
	 * The list must hold only IndexNode elements, or the loop throws ClassCastException. An empty
	 * list gives false.
	 */
	static boolean containsActiveIndex(List list) {
		for (IndexNode node : (List<IndexNode>) list) {
			if (node.isActive()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * No-op for a disposed or empty menu. Otherwise the first item becomes the default.
	 */
	private static void setDefaultMenuItem(Menu menu) {
		if (WidgetUtils.isDisposed(menu)) {
			return;
		}
		if (menu.getItemCount() == 0) {
			return;
		}
		menu.setDefaultItem(menu.getItem(0));
	}

	public void refreshTree(boolean expand) {
		treeViewer.refresh();
		if (expand) {
			treeViewer.getTree().setFocus();
		}
		refreshAppWindow();
		markModified();
	}

	private void onMouseDown(MouseEvent event) {
		TreeItem item = tree.getItem(new Point(event.x, event.y));
		if (item == null) {
			if (statsTarget != null) {
				closeStatsPopup();
			}
			return;
		}
		Object data = item.getData();
		// A click on the node whose popup is already open keeps that popup instead of reopening
		// it.
		if (statsTarget == data) {
			return;
		}
		closeStatsPopup();
		if (data instanceof DataSourceNode) {
			DataSourceNode dataSource = (DataSourceNode) data;
			if (dataSource.isSelectable()) {
				Control focusControl = tree.getDisplay().getFocusControl();

				statsTarget = dataSource;
				statsPopup = new HoverPopup(
						tree.toDisplay(event.x, event.y),
						tree.getShell(),
						tree,
						() -> loadStats(true),
						() -> {
							statsTarget = null;
							statsPopup = null;
						},
						true,
						true,
						null);
				statsPopup.setText("Retrieving stats ...");
				statsPopup.setVisible(true);
				// The first load passes refresh=false. The popup's own refresh action calls
				// loadStats(true).
				loadStats(false);

				// On Linux the control that had focus before the popup opened gets it back. The
				// call is posted with asyncExec so it runs after the popup is shown.
				if (Platform.isLinux() && focusControl != null) {
					WidgetUtils.runIfAlive(focusControl, (Runnable) focusControl::setFocus);
				}
			}
		}
	}

	private void loadStats(boolean refresh) {
		// The popup and target are captured now so the callback can tell whether they are still
		// current when the stats arrive.
		HoverPopup popup = statsPopup;
		DataSourceNode source = statsTarget;

		source.fetchToolTip((Consumer<StyledString>) string -> {
			// The callback can fire after the tree is gone; getDisplay() on a disposed widget
			// would throw.
			if (tree.isDisposed()) {
				return;
			}
			// asyncExec runs the popup update on the UI thread.
			tree.getDisplay().asyncExec(() -> {
				// Drops a late result. If the popup was closed or replaced by one for another node
				// after this request, the text must not land in the newer popup.
				if (statsPopup != popup) {
					return;
				}
				if (statsPopup == null || statsPopup.isDisposed()) {
					return;
				}
				statsPopup.setStyledText(string);
			});
		}, refresh);
	}

	/**
	 * Only closes the popup. The fields are cleared by the close callback passed to HoverPopup.
	 */
	public void closeStatsPopup() {
		if (statsPopup != null) {
			statsPopup.close();
		}
	}

	// Copy-paste within the tree
	public void pasteItems() {
		// Pasting is gated by a feature check before the selection is even read.
		if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
			return;
		}

		Object selectedData = getFirstSelected();
		if (selectedData == null) {
			return;
		}
		// Each target type first checks its own menu state's optionM. If that option is off,
		// nothing is pasted.
		if (selectedData instanceof ConnectionNode) {
			if (!getConnectionsMenuState().optionM) {
				return;
			}
			ConnectionNode connectionData = (ConnectionNode) selectedData;
			// Copied databases take precedence over copied collections when pasting onto a
			// connection.
			if (clipboard.hasNodes()) {
				// Check if users should be warned
				boolean warnUsers = false;
				// Stops at the first database that has users on either the source or the target. A
				// lookup that fails counts as having no users.
				for (DatabaseNode dbNode : (LinkedList<DatabaseNode>) clipboard.nodes) {
					boolean hasSourceUsers = hasUsers(dbNode.getConnection(), dbNode.getName());
					boolean hasTargetUsers = hasUsers(connectionData.getConnection(), dbNode.getName());
					if (hasSourceUsers || hasTargetUsers) {
						warnUsers = true;
						break;
					}
				}
				// The user can cancel the whole paste here. Declining copies nothing.
				if (warnUsers) {
					String message =
							"Please note that users and roles will not be copied.";
					String key = "CopyDataBasesBetweenServersWithoutUsersAndRoles";
					boolean yes =
							MessageDialogs.confirmWithKey(
									appWindow.getShell(), "Copy Databases", message, key);
					if (!yes) {
						return;
					}
				}
				appWindow.copyDatabases(connectionData, clipboard.nodes);
			} else {
				if (clipboard.hasCollections()) {
					appWindow.copyCollectionsIntoDatabase(clipboard.collections, connectionData);
				}
			}
		} else if (selectedData instanceof DatabaseNode) {
			DatabaseNode databaseData = (DatabaseNode) selectedData;

			if (!getDatabaseMenuState().optionM) {
				return;
			}
			if (clipboard.hasNodes()) {
				// Only the first copied database is pasted into a selected database.
				appWindow.copyDatabase((DatabaseNode) clipboard.nodes.getFirst(), databaseData, LazyValue.empty());
			} else {
				// Checked in this order: collections, GridFS buckets, views, then system
				// collections. Only the first non-empty kind is pasted.
				if (clipboard.hasCollections()) {
					appWindow.copyCollections(clipboard.collections, null, databaseData);
				} else if (clipboard.hasBuckets()) {
					copyGridFsFiles(databaseData);
				} else {
					if (clipboard.hasViews()) {
						appWindow.copyCollections(null, clipboard.views, databaseData);
					} else if (clipboard.hasSystemCollections()) {
						appWindow.copyCollections(clipboard.systemCollections, null, databaseData);
					}
				}
			}
		} else if (selectedData instanceof CollectionsFolder) {
			DatabaseNode databaseData = ((CollectionsFolder) selectedData).getDatabase();

			if (!buildDatabaseState().optionM) {
				return;
			}
			if (clipboard.hasCollections()) {
				appWindow.copyCollections(clipboard.collections, null, databaseData);
			}
		} else if (selectedData instanceof BucketsFolder) {
			DatabaseNode databaseData = ((BucketsFolder) selectedData).getDatabase();

			if (!buildBucketState().optionM) {
				return;
			}
			if (clipboard.hasBuckets()) {
				copyGridFsFiles(databaseData);
			}
		} else if (selectedData instanceof ViewsFolder) {
			DatabaseNode databaseData = ((ViewsFolder) selectedData).getDatabase();

			if (!buildCollectionState().optionM) {
				return;
			}
			if (clipboard.hasViews()) {
				appWindow.copyCollections(null, clipboard.views, databaseData);
			}
		} else if (selectedData instanceof SystemCollectionsFolder) {
			DatabaseNode databaseData = ((SystemCollectionsFolder) selectedData).getDatabase();

			if (!buildSimpleState().optionM) {
				return;
			}

			if (clipboard.hasSystemCollections()) {
				appWindow.copyCollections(clipboard.systemCollections, null, databaseData);
			}
		} else if (selectedData instanceof CollectionNode) {
			CollectionNode collectionData = (CollectionNode) selectedData;
			if (!getCollectionMenuState().optionM) {
				return;
			}
			// Copied indexes take precedence. Otherwise the clipboard collections are copied into
			// this collection.
			if (clipboard.hasIndexes()) {
				List indexes = clipboard.indexes;
				// The target carries the collection's existing index names, read at paste time.
				IndexTargetNode target =
						new IndexTargetNode(
								collectionData.getConnection(),
								collectionData.getDatabaseName(),
								collectionData.getName(),
								appWindow.listIndexNames(collectionData));
				appWindow.copyIndexes(indexes, target);
				ActivityLogger.INSTANCE.logIndexPaste();
				TreeExpansion.expand(treeViewer, false);
			} else {
				appWindow.copyCollectionsToCollection(clipboard.collections, collectionData);
			}
		} else if (selectedData instanceof IndexGroupNode) {
			CollectionNode collectionData = ((IndexGroupNode) selectedData).getCollection();
			if (!buildDocumentState().optionM) {
				return;
			}
			if (clipboard.hasIndexes()) {
				List indexes = clipboard.indexes;
				IndexTargetNode target =
						new IndexTargetNode(
								collectionData.getConnection(),
								collectionData.getDatabaseName(),
								collectionData.getName(),
								appWindow.listIndexNames(collectionData));
				appWindow.copyIndexes(indexes, target);
				ActivityLogger.INSTANCE.logIndexPaste();
			} else {
				appWindow.copyCollectionsToCollection(clipboard.collections, collectionData);
				TreeExpansion.expand(treeViewer, false);
			}
		}
	}

	/**
	 * Returns false for a null connection or database name. Errors are logged and also give false,
	 * so a failed lookup never blocks a paste.
	 */
	private boolean hasUsers(Connection3 connection, String databaseName) {
		if (connection == null || databaseName == null) {
			return false;
		}

		try {
			List usersData = appWindow.getController().licenseTimer().listUsers(connection, databaseName);
			return usersData != null && !usersData.isEmpty();
		} catch (Exception e) {
			String message =
					String.format(
							"Get users from [%s] connection, [%s] database.\n", connection, databaseName);
			Logger.error(message + e);
		}

		return false;
	}

	/**
	 * A GridFS bucket is copied as its two backing collections. Bucket "fs" becomes "fs.files" and
	 * "fs.chunks", looked up in the bucket's own database.
	 */
	private void copyGridFsFiles(DatabaseNode databaseData) {
		List bucketItems = clipboard.buckets;
		List collections = new ArrayList();
		for (Object item : bucketItems) {
			GridFsBucketNode bucket = (GridFsBucketNode) item;

			CollectionNode files =
					bucket.getDatabase().findCollection(bucket.getName() + ".files");
			CollectionNode chunks =
					bucket.getDatabase().findCollection(bucket.getName() + ".chunks");
			// A bucket is skipped unless both collections exist. If none qualify, nothing is
			// copied.
			if (files != null && chunks != null) {
				collections.add(files);
				collections.add(chunks);
			}
		}

		if (!collections.isEmpty()) {
			appWindow.copyCollections(collections, null, databaseData);
		}
	}

	private void clearCollection() {
		Object selectedData = getFirstSelected();
		if (selectedData instanceof CollectionNode) {
			appWindow.handleCollectionSelection();
		}
	}

	/**
	 * Returns the stored-functions panel for a stored-functions view, the functions folder or a
	 * function item, and null for anything else.
	 */
	public ItemPanel resolveTarget() {
		Object selectedNode = getFirstSelected();
		if (selectedNode instanceof ViewNode) {
			ViewNode viewNode = (ViewNode) selectedNode;
			if (viewNode.isStoredFunctions()) {
				return appWindow.openStoredFunctions((Object) viewNode);
			}
		} else if (selectedNode instanceof FunctionsFolder
				|| selectedNode instanceof FunctionItem) {
			return appWindow.openStoredFunctions(selectedNode);
		}
		return null;
	}

	@Override
	public void openSelected() {
		Object selectedData = getFirstSelected();
		if (selectedData == null) {
			return;
		}
		openObject(selectedData);
	}

	@Override
	protected void openObject(Object item) {
		if (item == null) {
			return;
		}
		if (item instanceof ViewNode) {
			ViewNode viewData = (ViewNode) item;

			if (viewData.isStoredFunctions()) {
				appWindow.openStoredFunctions(item);
				return;
			}

			// Only shown when the Users tab feature exists. Result 0 opens that tab and 1
			// continues opening the collection directly. Any other result, such as Cancel, stops.
			if (viewData.isSystemUsers() && AppInfo.hasFeature(Feature.USERS_TAB)) {
				int result =
						MessageDialogs.openNotice(
								tree.getShell(),
								"User Management",
								"MongoDB discourages / disallows directly manipulating 'system.users'. Instead, it is highly recommended to use "
										+ AppInfo.getName()
										+ "'s dedicated Users Tab to manage your users.",
								2,
								"system.users.direct_hotfix",
								new String[] {"Open Users Tab", "Open directly", IDialogConstants.CANCEL_LABEL},
								0,
								2);
				if (result == 0) {
					appWindow.openUsersTab(viewData.getConnection(), viewData.getDatabaseName(), null);
					return;
				} else if (result != 1) {
					return;
				}
			} else if (viewData.isSystemRoles() && AppInfo.hasFeature(Feature.ROLES_TAB)) {
				int result =
						MessageDialogs.openNotice(
								tree.getShell(),
								"Role Management",
								"MongoDB discourages / disallows directly manipulating 'system.roles'. Instead, it is highly recommended to use "
										+ AppInfo.getName()
										+ "'s dedicated Roles Tab to manage your roles.",
								2,
								"system.users.direct_hotfix",
								new String[] {"Open Roles Tab", "Open directly", IDialogConstants.CANCEL_LABEL},
								0,
								2);
				if (result == 0) {
					appWindow.openRolesTab(viewData.getConnection(), viewData.getDatabaseName(), null);
					return;
				} else if (result != 1) {
					return;
				}
			}

			// If openByMode opens nothing, control falls through to the IntelliShell fallback at
			// the end.
			if (openByMode(viewData)) {
				return;
			}
		} else if (item instanceof CollectionNode) {
			if (openByMode((CollectionNode) item)) {
				return;
			}
		} else if (item instanceof ViewSource) {
			if (openByMode((ViewSource) item)) {
				return;
			}
		} else if (item instanceof DatabaseNode
				|| item instanceof ConnectionNode
				|| item instanceof ReplicaSetNode
				|| item instanceof ConnectionHost) {
			treeViewer.setExpandedState(item, true);
			return;
		} else if (item instanceof IndexNode) {
			appWindow.openIndexFor(item);
			return;
		} else if (item instanceof IndexGroupNode) {
			appWindow.openIndexManager(item);
			return;
		} else if (item instanceof FunctionsFolder) {
			FunctionsFolder functionLink = (FunctionsFolder) item;
			appWindow.openStoredFunctions(functionLink.getDatabase());
			return;
		} else if (item instanceof ReplicaMemberNode) {
			openIntelliShellFor(item);
			return;
		} else if (item instanceof GridFsBucketNode && AppInfo.hasFeature(Feature.GRIDFS_TAB)) {
			openItem(item);
			return;
		} else if (item instanceof FunctionItem) {
			passSelectedNames();
			return;
		} else if (item instanceof UserItem && AppInfo.hasFeature(Feature.USERS_TAB)) {
			appWindow.openUsersForSelection();
			return;
		} else if (item instanceof RoleItem && AppInfo.hasFeature(Feature.ROLES_TAB)) {
			appWindow.openRolesTabFromSelection();
			return;
		} else if (item instanceof TreeData) {
			return;
		}

		// Fallback for every type not handled above.
		openIntelliShellFor(item);
	}

	/**
	 * Returns true only if something was opened. A missing feature, or the default mode with a
	 * node that is neither a collection nor a view, gives false so the caller can fall back.
	 */
	private boolean openByMode(DataSourceNode dataSource) {
		switch (AppSettings.getInstance().getDefaultOpenMode()) {
			case INTELLISHELL:
				if (AppInfo.hasFeature(Feature.INTELLISHELL)) {
					openIntelliShellFor(dataSource);
					return true;
				}
				break;
			case AGGREGATION_BUILDER:
				if (AppInfo.hasFeature(Feature.AGGREGATION_EDITOR)) {
					openAggregationEditor();
					return true;
				}
				break;
			case SQL:
				if (AppInfo.hasFeature(Feature.SQL_QUERY)) {
					openSqlTabDefault();
					return true;
				}
				break;
			default:
				if (AppInfo.hasFeature(Feature.COLLECTION_TAB)) {
					if (dataSource instanceof CollectionNode) {
						openCollection((CollectionNode) dataSource);
						return true;
					} else if (dataSource instanceof ViewSource) {
						openView((ViewSource) dataSource);
						return true;
					}
				}
				break;
		}
		return false;
	}

	public void openCollectionView() {
		Object item = getFirstSelected();
		if (item instanceof CollectionNode) {
			openCollection((CollectionNode) item);
		} else if (item instanceof ViewSource) {
			openView((ViewSource) item);
		} else {
			// Any other selection shows a hint and hands focus back to the tree.
			MessageDialogs.showInfo(
					tree.getShell(),
					"Open Collection",
					"Please select a collection or view in the connection tree in the left-hand pane.");
			tree.setFocus();
		}
	}

	private void openCollection(CollectionNode item) {
		// Unavailable nodes are ignored without a message.
		if (item == null || item.isPlaceholder()) {
			return;
		}

		Connection3 connection = item.getConnection();
		appWindow.openCollectionTab(connection, item.getDatabaseName(), item.getName());
	}

	final void editCollection() {
		Object selectedObject = getFirstSelected();
		if (selectedObject instanceof CollectionNode) {
			CollectionNode collectionInfo = (CollectionNode) selectedObject;
			if (collectionInfo.isPlaceholder()) {
				return;
			}
			Connection3 connection = collectionInfo.getConnection();
			appWindow.openCollectionView(
					connection, collectionInfo.getDatabaseName(), collectionInfo.getName());
		}
	}

	public void openSelectedView() {
		Object item = getFirstSelected();
		if (item instanceof ViewSource) {
			openView((ViewSource) item);
		}
	}

	private void openView(ViewSource item) {
		if (item == null || item.isPlaceholder()) {
			return;
		}

		Connection3 connection = item.getConnection();
		appWindow.openViewTab(connection, item.getDatabaseName(), item.getName());
	}

	private final String edition;

	private TreeSelectionModel clipboard = new TreeSelectionModel();

	// Node whose stats popup is currently shown
	private DataSourceNode statsTarget = null;

	HoverPopup statsPopup = null;

	final AppWindow appWindow;

	private static final String TREE_KEY = "OpenConnectionsTree";

	// Annotation icon drawn next to annotated nodes
	Image annotationImage;

	Rectangle annotationBounds;

	private Set dataPanels;

	private Set refreshItems;

	private Set changeListeners;

	private final Set listeners;

	/**
	 * Tracked listeners go into two sets, and removeTrackedItem takes them out of both.
	 */
	public void addTrackedItem(ConnectionTreeListener item) {
		changeListeners.add(item);
		listeners.add(item);
	}

	public void addExpandedItem(ConnectionTreeListener item) {
		dataPanels.add(item);
	}

	public void addRefreshItem(ConnectionTreeListener item) {
		refreshItems.add(item);
	}

	public void removeExpandedItem(ConnectionTreeListener item) {
		dataPanels.remove(item);
	}

	public void removeRefreshItem(ConnectionTreeListener item) {
		refreshItems.remove(item);
	}

	public void removeTrackedItem(ConnectionTreeListener item) {
		changeListeners.remove(item);
		listeners.remove(item);
	}

	/** Restores the connection tree from its saved state, or creates a new one. */
	public static ConnectionTree open(Composite parent, AppWindow appWindow) {
		JsonReader catalog = JsonReader.getInstance();

		PropertyBag props = catalog.load(TREE_KEY);
		ParamMap auxParams = new ParamMap("parent", parent, "appWindow", appWindow);

		// Restore yields null when there is no usable saved state. In that case a fresh tree is
		// built and its state initialised.
		ConnectionTree panel = (ConnectionTree) PersistentComponent.restore(ConnectionTree.class, props, auxParams);
		if (panel == null) {
			panel = new ConnectionTree(parent, appWindow);
			panel.register();
		}

		return panel;
	}

	/** Builds the connection tree widget hierarchy. */
	private ConnectionTree(Composite parent, AppWindow appWindow) {
		super(parent);

		edition = AppSettings.getInstance().get(SettingKey.GlobalToolbar);

		annotationImage =
				IconLoader.load(Theme2.INSTANCE.isDark() ?
						IconName.ElementAnnotation
						: Platform.isMac() ? IconName.ElementAnnotationMac : IconName.ElementAnnotationWin);
		// The bounds are cached once and used for every painted row, so the image must be loaded
		// first.
		annotationBounds = annotationImage.getBounds();

		// Linked sets keep listeners in registration order and ignore duplicate registrations.
		dataPanels = new LinkedHashSet();
		refreshItems = new LinkedHashSet();
		changeListeners = new LinkedHashSet();
		listeners = new LinkedHashSet();

		tree.setData("@@_3T_COMPONENT_ID_@@", "OPEN_CONNECTIONS_TREE");

		this.appWindow = appWindow;

		// appWindow must be assigned before this call: the appWindow::method references in
		// buildShortcuts are bound when the registry is built, so a null field there throws a
		// NullPointerException.
		ShortcutRegistry shortcuts = buildShortcuts();
		ShortcutBinder.bind(tree, shortcuts);

		tree.addTreeListener(new TreeRefreshListener(this));

		tree.addMouseListener(new TreeMouseListener(this));

		tree.addFocusListener(new FocusRefreshListener(this));

		tree.addSelectionListener(new TreeSelectionListener(this));

		tree.addMouseTrackListener(new TreeMouseTrackListener(this));

		tree.addMouseMoveListener(
				e -> {
					TreeItem item = tree.getItem(new Point(e.x, e.y));
					Object o = item == null ? null : item.getData();
					// Closes the popup as soon as the pointer leaves the node it belongs to,
					// including moving onto empty space, where o is null.
					if (statsTarget != o) {
						closeStatsPopup();
					}
				});

		int dragOperations = DND.DROP_MOVE | DND.DROP_COPY;
		Transfer[] transfers = new Transfer[] {TextTransfer.getInstance()};

		// Dragging supports move and copy, with the selected items carried as text.
		treeViewer.addDragSupport(dragOperations, transfers, new TreeDragSourceListener(DragPayloadType.TREE_ITEMS, this::getSelectedItems));

		tree.addListener(
				SWT.PaintItem,
				e -> {
					Object data = e.item.getData();
					if (data instanceof DataSourceNode) {
						if (((DataSourceNode) data).getNote() != null) {
							// The icon goes just past the end of the item's text, 15 pixels
							// further right on Linux.
							int x = e.x + e.width + (Platform.isLinux() ? 15 : 0);
							// Centres the icon vertically and never places it above the row. A 20
							// px row with a 16 px icon gives an offset of 2; a 24 px icon gives
							// -2, clamped to 0.
							int y = e.y + Math.max(0, (e.height - annotationBounds.height) / 2);
							e.gc.drawImage(annotationImage, x, y);
						}
					}
				});

		if (Platform.isMac()) {
			ScrollBar bar = tree.getVerticalBar();
			if (bar != null) {
				// On macOS, scrolling by scroll bar or mouse wheel closes the stats popup and
				// repaints the tree.
				bar.addListener(SWT.Selection, this::onTreeEvent);
			}
			bar = tree.getHorizontalBar();
			if (bar != null) {
				bar.addListener(SWT.Selection, this::onTreeEvent);
			}
			tree.addListener(SWT.MouseWheel, this::onTreeEvent);
		}

		appWindow.enableToolbarItems();
	}

	/** Restoring constructor, calls {@link #ConnectionTree(Composite, AppWindow)}. */
	private ConnectionTree(ViewState state, ParamMap auxParams) {
		this(
				(Composite) auxParams.get("parent"),
				(AppWindow) auxParams.get("appWindow"));

		// Saved state is applied only after the full widget setup of the main constructor has run.
		readState(state);
	}
}
